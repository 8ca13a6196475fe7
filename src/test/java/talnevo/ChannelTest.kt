/*
 * Runs the whole program through main against freshly inserted rows and drives it with real JDK
 * WebSocket clients. Logins and rejected requests are answered with JSON holding an error code.
 * Room changes reach the channel's clients as JSON under "room", keyed by room id. Server-side
 * pushes are triggered by calling the ChannelListener found in ServiceContainer.
 */
package talnevo

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Listeners.WS.ChannelListener
import talnevo.Service.ServiceContainer
import talnevo.kWebSocket.Config

/*
    End to end: the program started through main, talked to by real WebSocket clients
 */
class ChannelTest {
    /**
     * A real JDK WebSocket client: text parts are joined and queued whole, while pings and close
     * frames are queued as events.
     */
    class Client(path: String) : WebSocket.Listener {
        val messages = LinkedBlockingQueue<String>()
        val events = LinkedBlockingQueue<String>()
        private val text = StringBuilder()
        val ws: WebSocket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI("ws://127.0.0.1:$port$path"), this).get(5, SECONDS)

        override fun onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            text.append(data)
            if (last) messages.add(text.toString()).also { text.setLength(0) }
            // The JDK client delivers another event only after request, so each handler asks for
            // the next one.
            ws.request(1)
            return null
        }

        override fun onPing(ws: WebSocket, message: ByteBuffer): CompletionStage<*>? {
            events.add("ping")
            ws.request(1)
            return null
        }

        override fun onClose(ws: WebSocket, code: Int, reason: String): CompletionStage<*>? {
            events.add("$code $reason")
            return null
        }

        fun send(s: String) = ws.sendText(s, true).get(5, SECONDS)
        /**
         * On timeout the text "no message" is not JSON, so JSONObject throws and the test fails.
         */
        fun next() = JSONObject(messages.poll(5, SECONDS) ?: "no message")
        fun ask(s: String) = send(s).run { next().getInt("error") }
        fun rooms() = next().getJSONObject("room")
    }

    companion object {
        var port = 0

        @BeforeClass
        @JvmStatic
        fun start() {
            File("talnevo.mv.db").delete()
            val em = EntityManagerFactory.create()
            em.transaction.begin()
            // alice and bob belong to channel one, carol and dave to channel two; room 2, staff,
            // is the one room whose type is not 0.
            for (sql in listOf(
                    "INSERT INTO USERS (ID, USERNAME, APIKEY) VALUES (1, 'alice', 'ka'), (2, 'bob', 'kb'), (3, 'carol', 'kc'), (4, 'dave', 'kd')",
                    "INSERT INTO CHANNEL (ID, NAME, LINK) VALUES (1, 'one', 'l1'), (2, 'two', 'l2')",
                    "INSERT INTO ROOM (ID, NAME, TYPE, CHANNEL_ID) VALUES (1, 'lobby', 0, 1), (2, 'staff', 1, 1), (3, 'hall', 0, 2)",
                    "INSERT INTO USERS_CHANNEL (USER_ID, CHANNELS_ID) VALUES (1, 1), (2, 1), (3, 2), (4, 2)"))
                em.createNativeQuery(sql).executeUpdate()
            em.transaction.commit()
            // A short interval makes a keep-alive ping arrive well within the five-second wait of
            // connectReachesTheChannelListenerOnly.
            Config.keepAliveInterval = 200
            // Binding port 0 gets a free port, which is released at once for the server.
            port = java.net.ServerSocket(0).use { it.localPort }
            main(arrayOf("$port"))
        }

        fun loggedIn(path: String, vararg tokens: String) = tokens.map { token ->
            Client(path).also { assertEquals(0, it.ask("""{"token": "$token"}""")) }
        }

        fun members(rooms: JSONObject, rid: Int) = rooms.getJSONObject("$rid").getJSONArray("members").toList()
    }

    @Test
    fun connectReachesTheChannelListenerOnly() {
        assertEquals("ping", Client("/channel/1").events.poll(5, SECONDS))
        // Only channels 1 and 2 exist, so the handshake for /channel/9 fails and building the
        // client throws.
        assertTrue(runCatching { Client("/channel/9") }.isFailure)
    }

    @Test
    fun logIn() {
        val c = Client("/channel/1")
        // Error codes: 1 with no token, 2 for an unknown key, 3 for a user outside this channel,
        // and 0 on success.
        assertEquals(1, c.ask("{}"))
        assertEquals(2, c.ask("""{"token": "nope"}"""))
        assertEquals(3, c.ask("""{"token": "kc"}"""))
        assertEquals(0, c.ask("""{"token": "ka"}"""))
    }

    @Test
    fun joinRoomLeavesTheOthers() {
        val (a, b) = loggedIn("/channel/1", "ka", "kb")
        a.send("""{"rid": 2}""")
        a.next()
        assertTrue(1 in members(b.rooms(), 2))
        a.send("""{"rid": 1}""")
        a.next()
        val rooms = b.rooms()
        assertTrue(1 in members(rooms, 1))
        assertFalse(1 in members(rooms, 2))
        // Room 3 belongs to channel two, so joining it from channel one gives error 5.
        assertEquals(5, a.ask("""{"rid": 3}"""))
    }

    @Test
    fun postMessage() {
        val (a, b) = loggedIn("/channel/1", "ka", "kb")
        // A null mid creates a message; both clients get it with its new id and timestamp, and
        // room 2 is absent.
        a.send("""{"rid": 1, "message": "héllo", "mid": null}""")
        for (c in listOf(a, b)) {
            val rooms = c.rooms()
            val m = rooms.getJSONObject("1").getJSONArray("messages").getJSONObject(0)
            assertEquals(listOf("héllo", 1, 1), listOf(m.getString("content"), m.getInt("uid"), m.getInt("rid")))
            assertTrue(m.getInt("mid") > 0 && m.getLong("ts") > 0 && rooms.isNull("2"))
        }
    }

    @Test
    fun editOwnMessageOnly() {
        val (a, b) = loggedIn("/channel/1", "ka", "kb")
        a.send("""{"rid": 1, "message": "old", "mid": null}""")
        val mid = a.rooms().getJSONObject("1").getJSONArray("messages").getJSONObject(0).getInt("mid")
        // Drops bob's copy of alice's message so that his next read is the reply to his edit.
        b.next()
        assertEquals(6, b.ask("""{"rid": 1, "message": "bob's", "mid": $mid}"""))
        a.send("""{"rid": 1, "message": "new", "mid": $mid}""")
        for (c in listOf(a, b)) {
            val m = c.rooms().getJSONObject("1").getJSONArray("messages").getJSONObject(0)
            assertEquals(listOf(mid, "new"), listOf(m.getInt("mid"), m.getString("content")))
        }
    }

    @Test
    fun unsupportedOperation() {
        val (a) = loggedIn("/channel/1", "ka")
        // A message without a mid key is answered with error 4.
        assertEquals(4, a.ask("""{"rid": 1, "message": "x"}"""))
    }

    @Test
    fun leaveUpdatesTheOthers() {
        val (a, b) = loggedIn("/channel/1", "ka", "kb")
        a.send("""{"rid": 1}""")
        assertTrue(1 in members(b.rooms(), 1))
        // After alice closes, bob's update drops her from room 1 and omits room 2, whose type is
        // not 0.
        a.ws.sendClose(WebSocket.NORMAL_CLOSURE, "bye")
        val rooms = b.rooms()
        assertFalse(1 in members(rooms, 1))
        assertTrue(rooms.isNull("2"))
    }

    @Test
    fun serverPushes() {
        val (carol, dave) = loggedIn("/channel/2", "kc", "kd")
        val listener = ServiceContainer["channel2"] as ChannelListener
        val em = EntityManagerFactory.create()
        // The new channel 1 is pushed to carol, user 3; the update of dave reaches both clients.
        listener.dispatchNewChannel(em.find(Channel::class.java, 1), em.find(User::class.java, 3))
        assertEquals("one", carol.next().getJSONObject("channels").getJSONArray("add").getJSONObject(0).getString("name"))
        listener.dispatchUpdateUser(em.find(User::class.java, 4))
        for (c in listOf(carol, dave))
            assertEquals("dave", c.next().getJSONObject("users").getJSONArray("upd").getJSONObject(0).getString("name"))
    }

    @Test
    fun closeChannelDisconnectsItsClients() {
        val (dave) = loggedIn("/channel/2", "kd")
        val listener = ServiceContainer["channel2"] as ChannelListener
        listener.closeChannel()
        assertEquals("1000 Channel deleted", dave.events.poll(5, SECONDS))
        // Unbinding follows the close asynchronously, so this polls up to 50 times, 100 ms apart.
        for (i in 1..50) if (synchronized(listener.boundClients) { listener.boundClients.isNotEmpty() }) Thread.sleep(100)
        assertTrue(listener.boundClients.isEmpty())
    }
}
