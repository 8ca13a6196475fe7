/*
 * Pairs a room id with a mutable list of messages for that room.
 */
package talnevo.Collections

import talnevo.JPA.entities.Message

class RoomUpdate(val rid: Int) {
    val messages: MutableList<Message> = mutableListOf()
}
