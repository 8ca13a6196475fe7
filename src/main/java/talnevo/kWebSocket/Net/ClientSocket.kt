/*
 * Wraps an asynchronous socket channel with callback-driven reads and writes. handleRead installs
 * the read handler and starts a read loop only once; each completed read passes its buffer to the
 * handler and re-arms, while end of stream or a failure closes the socket and runs the close
 * handler. Writes report success through a Boolean callback, or through coroutine resumption in
 * the suspend form.
 */
package talnevo.kWebSocket.Net

import java.net.StandardSocketOptions
import java.nio.ByteBuffer
import java.nio.channels.AsynchronousSocketChannel
import java.nio.channels.CompletionHandler
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.experimental.suspendCoroutine
import talnevo.kWebSocket.Collections.JVMLargeMultiplateformBuffer
import talnevo.kWebSocket.Collections.JVMMultiplateformBuffer
import talnevo.kWebSocket.Collections.MultiplateformBuffer
import talnevo.kWebSocket.Config

class ClientSocket(val socket : AsynchronousSocketChannel) {
    var isClosed = true
        private set
    var bufSize = Config.clientBufferSize

    /**
     * The read loop reads this field on each completion, so a later handleRead call takes effect
     * from the next read.
     */
    internal var handler : (MultiplateformBuffer) -> Unit = {}
    private var closeHandler : () -> Unit = {}

    private var readLoopStarted = false

    private val lock = Unit

    init {
        socket.setOption(StandardSocketOptions.SO_KEEPALIVE, true)
        isClosed = false
    }

    internal fun bindListener() {
        if (this@ClientSocket.socket.isOpen) {
            // A fresh buffer is used for each read, so the buffer given to handler is not
            // overwritten by the next read.
            val buf = JVMMultiplateformBuffer(bufSize)
            this@ClientSocket.socket.read(buf.nativeBuffer(), null, object : CompletionHandler<Int, Void?> {
                override fun completed(result: Int, attachment: Void?) {
                    // A result of -1 means end of stream, which happens when the peer has closed
                    // the connection.
                    if (result == -1) {
                        this@ClientSocket.close()
                        return
                    }
                    // Flipping sets the limit to the bytes read and the position to zero, so the
                    // handler sees only the received data.
                    buf.nativeBuffer().flip()
                    handler(buf)
                    // The next read is issued only after handler returns, so reads on one socket
                    // are handled one at a time and in order.
                    bindListener()
                }

                override fun failed(exc: Throwable?, attachment: Void?) {
                    this@ClientSocket.close()
                }
            })
        }
    }

    fun close() {
        try {
            // If closing throws, isClosed stays false and closeHandler does not run.
            this@ClientSocket.socket.close()
            isClosed = true
            closeHandler()
        } catch (e : Exception) {

        }
    }

    fun handleRead(handler : (MultiplateformBuffer) -> Unit) {
        this.handler = handler
        // The check and set happen under the lock, so concurrent handleRead calls start only one
        // read loop.
        synchronized(lock) {
            if (!readLoopStarted) {
                readLoopStarted = true
                this.bindListener()
            }
        }
    }

    fun handleClose(handler: () -> Unit) {
        this.closeHandler = handler
    }

    /**
     * A failed write closes the socket and returns normally instead of throwing to the caller.
     */
    suspend fun write(data : MultiplateformBuffer) {
        try {
            suspendCoroutine<Unit> { cont ->
                this.write(data, { if (it) { cont.resume(Unit) } else { cont.resumeWithException(Exception("Socket exception")) }  })
            }
        } catch (e: Exception) {
            this.close()
            return
        }
    }

    fun write(data : MultiplateformBuffer, handler : (Boolean) -> Unit) {
        if (data is JVMMultiplateformBuffer) {
            try {
                this@ClientSocket.socket.write(
                        data.nativeBuffer(),
                        null,
                        object : CompletionHandler<Int, Void?> {
                            override fun completed(result: Int, attachment: Void?) {
                                // One asynchronous write may send only part of the buffer, so the
                                // rest is written again with the same handler until nothing
                                // remains.
                                if (data.nativeBuffer().hasRemaining()) this@ClientSocket.socket.write(data.nativeBuffer(), null, this) else handler(true)
                            }

                            override fun failed(exc: Throwable?, attachment: Void?) {
                                handler(false)
                                return
                            }
                        }
                )
            } catch (e: Exception) {
                this.close()
                handler(false)
            }
        } else if (data is JVMLargeMultiplateformBuffer) {
            val buffers = data.split().iterator()

            // The reference lets writeFunc's completion call the iterate step, which is assigned
            // only after writeFunc is defined.
            val iterateRef = AtomicReference<(() -> Unit)?>()
            iterateRef.set {}

            // Writes one chunk whole, then goes on with the next one
            fun writeFunc(buf: ByteBuffer) {
                try {
                    this@ClientSocket.socket.write(buf, null, object : CompletionHandler<Int, Void?> {
                        override fun completed(result: Int, attachment: Void?) {
                            // Each chunk is finished before the next one starts, which keeps
                            // chunks in order on the wire.
                            if (buf.hasRemaining()) writeFunc(buf) else iterateRef.get()!!()
                        }

                        override fun failed(exc: Throwable?, attachment: Void?) {
                            handler(false)
                        }
                    })
                } catch (e: Exception) {
                    handler(false)
                }
            }

            // Writes the chunks one after another, reporting success once none are left
            iterateRef.set {
                if (buffers.hasNext()) {
                    val buf = buffers.next()
                    writeFunc(buf.nativeBuffer())
                } else {
                    handler(true)
                }
            }

            // This writes the first chunk. If the split yields no chunks, success is reported at
            // once.
            iterateRef.get()!!.invoke()

        }
    }

}
