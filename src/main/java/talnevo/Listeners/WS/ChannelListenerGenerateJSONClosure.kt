/*
 * Fills a room-update JSON object with three blocks: channel changes, user changes and per-room
 * state. The closure takes the change lists and the RoomUpdate when it is built, and writes them
 * only when it is invoked with the target object. The "channels" and "users" blocks each get
 * "add", "rem" and "upd" arrays. It then opens an entity manager to load the listener's channel
 * and describe each of its rooms. That manager is closed in a finally block, even when loading or
 * writing throws.
 */
package talnevo.Listeners.WS

import org.json.JSONObject
import talnevo.Collections.RoomUpdate
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Utils.json
import talnevo.Utils.jsonArray

/*
    Construit le bloc json du room update : channels, users et room
 */
internal class ChannelListenerGenerateJSONClosure(
        val listener: ChannelListener,
        val addChannel: List<Channel>, val removeChannel: List<Channel>, val updateChannel: List<Channel>,
        val addUser: List<User>, val removeUser: List<User>, val updateUser: List<User>,
        val update: RoomUpdate
) : ((JSONObject) -> Unit) {
    /**
     * Mutates the given object in place rather than building and returning a new one.
     */
    override fun invoke(roomUpdateJson: JSONObject) {
        // Each channel entry carries id, name and link. An empty list still produces an empty
        // array, so the key is always present.
        roomUpdateJson.put("channels", json {
                    put("add", jsonArray {
                        for (channel in addChannel) {
                            put(json {
                                put("id", channel.id)
                                put("name", channel.name)
                                put("link", channel.link)
                            })
                        }
                    })
                    put("rem", jsonArray {
                        for (channel in removeChannel) {
                            put(json {
                                put("id", channel.id)
                                put("name", channel.name)
                                put("link", channel.link)
                            })
                        }
                    })
                    put("upd", jsonArray {
                        for (channel in updateChannel) {
                            put(json {
                                put("id", channel.id)
                                put("name", channel.name)
                                put("link", channel.link)
                            })
                        }
                    })
        })

        // User entries carry only the id and the username, written under "name".
        roomUpdateJson.put("users", json {
                    put("add", jsonArray {
                        for (u in addUser) {
                            put(json {
                                put("id", u.id)
                                put("name", u.username)
                            })
                        }
                    })
                    put("rem", jsonArray {
                        for (u in removeUser) {
                            put(json {
                                put("id", u.id)
                                put("name", u.username)
                            })
                        }
                    })
                    put("upd", jsonArray {
                        for (u in updateUser) {
                            put(json {
                                put("id", u.id)
                                put("name", u.username)
                            })
                        }
                    })
        })

        // Seules les rooms concernées par l'update sont détaillées, les autres valent null
        val em = EntityManagerFactory.create()
        try {
            roomUpdateJson.put("room", json ( {
                // Requires a channel with listener.idChan to exist. Every room of that channel
                // gets a key, so the receiver sees the full room list.
                for (r in em.find(Channel::class.java, listener.idChan).rooms) {
                    // A positive rid details just that room, -1 details every type-0 room and -2
                    // details all rooms. For example, with rid -1 and rooms of types 0 and 1, only
                    // the type-0 room is detailed.
                    if (r.id == update.rid || (update.rid == -1 && r.type == 0) || update.rid == -2) {
                        // JSON object keys are strings, so the room id is converted.
                        put(r.id.toString(), json {
                            put("name", r.name)
                            put("type", r.type)
                            put("members", jsonArray { for (u in r.connectedusers) put(u.id) })
                            // The full update.messages list is attached to every detailed room
                            // without filtering, and each entry records its own room under "rid".
                            put("messages", jsonArray { for (m in update.messages) put(
                                    json {
                                        put("mid", m.id); put("uid", m.user.id); put("rid", m.room.id); put("ts", m.timestamp); put("content", m.content)
                                    })
                            })
                        })
                    }
                    else put(r.id.toString(), JSONObject.NULL)
                }
            }))
        } finally {
            // Runs on both the normal and the exception path, so the manager is never left open.
            em.close()
        }
    }
}
