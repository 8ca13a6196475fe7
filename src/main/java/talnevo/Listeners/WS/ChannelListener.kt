/*
 * Serves the websocket clients of one channel. Connections whose URL names this channel id are
 * kept in a pending list until their first message carries a token whose user belongs to the
 * channel; the client is then bound and the user id is stored in its data map. After login, each
 * message is routed by which of the keys rid, message and mid it holds: a room switch, a new
 * message, or an edit. Each of these writes through a fresh EntityManager and then broadcasts a
 * JSON update built by generateJSON. The dispatch methods let other code push channel, room and
 * user changes the same way.
 */
package talnevo.Listeners.WS

import javax.persistence.EntityManager

import org.json.JSONObject

import talnevo.Collections.RoomUpdate
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.Message
import talnevo.JPA.entities.Room
import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Service.AuthenticationService
import talnevo.Utils.json
import talnevo.Utils.jsonFromMessage
import talnevo.Utils.sendJSON
import talnevo.Utils.withTransaction
import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Listeners.Listener
import talnevo.kWebSocket.Message.Builder.buildCloseToken
import talnevo.kWebSocket.Message.Builder.buildTextMessage

/**
 * idChan is fixed per listener; filter compares against it and every channel lookup uses it.
 */
class ChannelListener(val idChan: Int) : Listener()
{
	override fun filter(c: Client): Boolean
	{
		// find takes the first match anywhere in the URL, so "/ws/channel/12?x" yields "12", while
		// "/channel/" yields an empty group.
		val chanId = Regex("/channel/([0-9]*)").find(c.url)?.groupValues?.get(1) ?: return false
		// An empty or overlong group makes parseInt throw, which counts as no match.
		return try { Integer.parseInt(chanId) == idChan } catch (e: java.lang.Exception) { false }
	}
	
	/**
	 * Holds clients that are connected but not yet authenticated; every access synchronizes on the
	 * list itself.
	 */
	private val notLoggedClients: MutableList<Client> = mutableListOf()
	
	@Suppress("RedundantVisibilityModifier")
	override fun processClosed(e: Event)
	{
		// The EntityManager is opened before the try so that finally closes it on every path,
		// including the early returns when the user or channel is missing.
		val em = EntityManagerFactory.create()
		synchronized(notLoggedClients) { notLoggedClients.remove(e.client) }
		try {
			var uid = 0
			synchronized(e.client.data) {
				// The cast relies on login having stored userId in the client's data.
				uid = e.client.data["userId"] as Int
			}
			val user = em.find(User::class.java, uid) ?: return
			val chan = em.find(Channel::class.java, idChan) ?: return
			// Drops the user from connectedusers of each room in this channel, persisting only
			// rooms where a removal happened; exceptions are printed and swallowed so unbinding
			// and the broadcast still run.
			em.withTransaction { entityManager ->
				try {
					val roomIterator = chan.rooms.iterator() //We get into channel's rooms
					while (roomIterator.hasNext()) {
						val room = roomIterator.next()
						val uIte = room.connectedusers.iterator()
						while (uIte.hasNext()) {
							val u = uIte.next()
							if (u.id == user.id) {
								uIte.remove()
								entityManager.persist(room)
							}
						}
					}
				} catch (e: Exception) {
					println("[DEBUG] Exception du sheitan (deco) : " + e)
				}
			}
			// Unbinding takes the same boundClients lock as bindClient during login.
			synchronized(boundClients) {
			unbindClient(e.client) }
			val s = generateJSON(room = RoomUpdate(-1)).toString()
			broadcast(buildTextMessage(s))
		} finally {
			em.close()
		}
	}
	
	@Suppress("RedundantVisibilityModifier")
	override fun processConnection(c: Client)
	{
		synchronized(notLoggedClients) {
			// Keep-alive and isLogged=false are set under the list's lock, before the client
			// becomes visible in notLoggedClients.
			c.enableKeepAlive()
			c.data["isLogged"] = false
			notLoggedClients.add(c)
		}
	}
	
	@Suppress("RedundantVisibilityModifier")
	override fun processEvent(e: Event)
	{
		// Empty frames are dropped before any EntityManager is opened.
		if (e.message.string == "")
			return
		
		val json = jsonFromMessage(e.message)
		val em: EntityManager = EntityManagerFactory.create()
		
		try {
			// On success the login branch replies with code 0 and returns, so the token message
			// itself is never handled as an operation.
			if (e.client.data["isLogged"] == null || e.client.data["isLogged"] == false) {
				if (!json.has("token")) {
					e.client.sendJSON(json(1, "You must log in before using the service, login token not found"))
					return
				}
				val token = json.getString("token")
				val user = AuthenticationService.checkToken(token)
				if (user == null) {
					e.client.sendJSON(json(2, "Unknown token"))
					return
				}
				// Access depends only on whether this channel id is among the user's channels.
				for (chan in user.channels) {
					if (chan.id == idChan) {
						synchronized(boundClients) {
						bindClient(e.client) }
						synchronized(notLoggedClients) { notLoggedClients.remove(e.client) }
						synchronized(e.client.data) {
							e.client.data["isLogged"] = true
							e.client.data["userId"] = user.id
						}
						e.client.sendJSON(json(0, "Authentication success"))
						return
					}
				}
				if (e.client.data["isLogged"] == false) {
					e.client.sendJSON(json(3, "You are not allowed in this channel"))
				return
				}
			}
			// From here the client is logged in; userId is read under the data lock.
			val uid = synchronized(e.client.data) { e.client.data["userId"] } as Int
		
			// Any rid must belong to this channel, so rid 7 outside the channel's rooms gets code
			// 5 before any branch runs.
			if (json.has("rid")) {
				val chan = em.find(Channel::class.java, idChan)
				var found = false
				for (room in chan.rooms) {
					if (room.id == json.getInt("rid"))
						found = true
				}
				if (!found) {
					e.client.sendJSON(json(5, "The room id ${json.getInt("rid")} is not in this channel"))
					return
				}
			}
		
			// A room switch is a rid without a message. It clears the user from every room of the
			// channel, then joins the requested room in a second transaction, so the user ends up
			// in exactly that room here.
			if (json.has("rid") && !json.has("message")) {
				val chan = em.find(Channel::class.java, idChan)
				val user: User? = em.find(User::class.java, uid)
				em.withTransaction { entityManager ->
					try {
						val roomIterator = chan.rooms.iterator() //We get into channel's rooms
						while (roomIterator.hasNext()) {
							val room = roomIterator.next()
							val uIte = room.connectedusers.iterator()
							while (uIte.hasNext()) {
								val u = uIte.next()
								if (u.id == user!!.id) {
									uIte.remove()
									entityManager.persist(room)
								}
							}
						}
					} catch (e: Exception) {
						println("[DEBUG] Exception du sheitan (roomSwitch) : " + e)
					}
				}
				val room = em.find(Room::class.java, json.getInt("rid"))
				room.connectedusers.add(user!!)
				user.room.add(room)
				em.withTransaction { entityManager ->
					entityManager.persist(room)
					entityManager.persist(user)
				}
				synchronized(e.client.data) { e.client.data["rid"] = json.getInt("rid") }
				val s = generateJSON(room = RoomUpdate(-2)).toString()
				broadcast(buildTextMessage(s))
				return
			}
		
			// A present but JSON-null mid means a new message, e.g.
			// {"rid":4,"message":"hi","mid":null}; omitting mid entirely falls through to code 4.
			if (json.has("rid") && json.has("message") && json.has("mid") && json.isNull("mid")) {
				val user = em.find(User::class.java, uid)
				val room = em.find(Room::class.java, json.getInt("rid"))
				val message = Message(json.getString("message"), room, user)
				room.messages.add(message)
				user.messages.add(message)
				// Posting also marks the user as connected to the room.
				user.room.add(room)
				room.connectedusers.add(user)
				em.withTransaction {
					em.persist(message)
					em.persist(user)
					em.persist(room)
				}
			
				val rupd = RoomUpdate(room.id)
				rupd.messages.add(message)
			
				val s = generateJSON(room = rupd).toString()
				broadcast(buildTextMessage(s))
			} else if (json.has("rid") && json.has("message") && json.has("mid")) {
				val user = em.find(User::class.java, uid)
				val room = em.find(Room::class.java, json.getInt("rid"))
				val message = em.find(Message::class.java, json.getInt("mid"))
				if (message == null || user == null || room == null
					|| !user.messages.contains(message) || !room.messages.contains(message)) {
					e.client.sendJSON(json(6, "You are not allowed to edit this message"))
					return
				}
				message.content = json.getString("message")
				em.withTransaction {
					em.persist(message)
				}
			
				val rupd = RoomUpdate(json.getInt("rid"))
				rupd.messages.add(message)
			
				val s = generateJSON(room = rupd).toString()
				broadcast(buildTextMessage(s))
			} else
				e.client.sendJSON(json(4, "Unsupported operation"))
		} finally {
			em.close()
		}
	}
	
	/**
	 * Sends only to the first bound client whose userId matches; the break ends the loop after
	 * that send.
	 */
	fun dispatchNewChannel(chan: Channel, user: User) {
		synchronized(boundClients) {
			for (client in boundClients)
				if (client.data["userId"] as Int == user.id) {
					client.sendJSON(generateJSON(addChannel = listOf(chan)))
				break
			}
		}
	}
	
	/**
	 * Mirrors dispatchNewChannel with a removeChannel payload.
	 */
	fun dispatchDeleteChannel(chan: Channel, user: User) {
		synchronized(boundClients) {
			for (client in boundClients)
				if (client.data["userId"] as Int == user.id) {
					client.sendJSON(generateJSON(removeChannel = listOf(chan)))
				break
			}
		}
	}
	
	@Suppress("RedundantVisibilityModifier")
	public fun dispatchUpdateChannel(chan: Channel) {
		val s = generateJSON(updateChannel = listOf(chan)).toString()
		broadcast(buildTextMessage(s))
	}
	
	@Suppress("RedundantVisibilityModifier")
	public fun dispatchUpdateRoom(rid: Int) {
		val s = generateJSON(room = RoomUpdate(rid)).toString()
		broadcast(buildTextMessage(s))
	}
	
	fun dispatchNewUser(user: User) {
		val s = generateJSON(addUser = listOf(user)).toString()
		broadcast(buildTextMessage(s))
	}
	
	fun dispatchRemoveUser(user: User) {
		val s = generateJSON(removeUser = listOf(user)).toString()
		broadcast(buildTextMessage(s))
	}
	
	fun dispatchUpdateUser(user: User) {
		val s = generateJSON(updateUser = listOf(user)).toString()
		broadcast(buildTextMessage(s))
	}
	
	
	/**
	 * Every list defaults to empty and room to RoomUpdate(-1), so a caller fills in only the part
	 * it changes.
	 */
	@Suppress("LocalVariableName")
	private fun generateJSON(
		addUser: List<User> = listOf(),
		removeUser: List<User> = listOf(),
		updateUser: List<User> = listOf(),
		addChannel: List<Channel> = listOf(),
		removeChannel: List<Channel> = listOf(),
		updateChannel: List<Channel> = listOf(),
		room: RoomUpdate = RoomUpdate(-1)
	): JSONObject =
		json(ChannelListenerGenerateJSONClosure(this, addChannel, removeChannel, updateChannel, addUser, removeUser, updateUser, room))
	
	@Suppress("RedundantVisibilityModifier")
	public fun closeChannel() {
		broadcast(buildCloseToken("Channel deleted"))
	}
}
