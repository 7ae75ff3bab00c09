// Stand-in for the outside servers the app asks for TXT records: the two public DNS resolvers
// (DNS over UDP, and TCP for answers too long for a datagram) and the DNS JSON API over HTTP.
// It serves the records it is given: a question whose first label is a known code gets that
// code's TXT records, any other name gets NXDOMAIN (Status 3 in the JSON API).
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLDecoder
import kotlin.concurrent.thread
import org.xbill.DNS.DClass
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Rcode
import org.xbill.DNS.Section
import org.xbill.DNS.TXTRecord

class StubResolver(private val records: Map<String, List<String>>) : AutoCloseable {
    private val closers = mutableListOf<AutoCloseable>()

    /** The TXT texts of a name, by its first label; null for an unknown name. */
    private fun lookup(name: String): List<String>? = records[name.trimEnd('.').substringBefore('.')]

    /** Text longer than 255 bytes becomes several strings of one record. */
    private fun strings(text: String): List<String> = text.chunked(255)

    private fun answer(query: Message): Message {
        val question = query.question
        val response = Message(query.header.id)
        response.header.setFlag(Flags.QR.toInt())
        response.header.setFlag(Flags.RD.toInt())
        response.header.setFlag(Flags.RA.toInt())
        response.addRecord(question, Section.QUESTION)
        // Only the first label is matched, so any domain starting with a known code answers,
        // unlike real DNS. The question type is also ignored, and TXT is always returned.
        val texts = lookup(question.name.toString())
        if (texts == null) {
            response.header.rcode = Rcode.NXDOMAIN
        } else {
            texts.forEach { response.addRecord(TXTRecord(question.name, DClass.IN, 0, strings(it)), Section.ANSWER) }
        }
        return response
    }

    /** DNS on port 53 of [host], over UDP and TCP. */
    fun serveDns(host: String = "127.0.0.1"): StubResolver {
        val address = InetAddress.getByName(host)
        val udp = DatagramSocket(InetSocketAddress(address, 53))
        val tcp = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(address, 53)) }
        val udpServer = thread(isDaemon = true) {
            val buffer = ByteArray(4096)
            while (!udp.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try { udp.receive(packet) } catch (e: Exception) { break }
                val query = Message(packet.data.copyOf(packet.length))
                // Truncated (TC) when longer than the asker takes, so it asks again over TCP.
                val wire = answer(query).toWire(query.opt?.payloadSize ?: 512)
                udp.send(DatagramPacket(wire, wire.size, packet.socketAddress))
            }
        }
        val tcpServer = thread(isDaemon = true) {
            while (!tcp.isClosed) {
                val socket = try { tcp.accept() } catch (e: Exception) { break }
                socket.use {
                    val input = DataInputStream(it.getInputStream())
                    val query = ByteArray(input.readUnsignedShort()).also(input::readFully)
                    val wire = answer(Message(query)).toWire()
                    DataOutputStream(it.getOutputStream()).apply { writeShort(wire.size); write(wire); flush() }
                }
            }
        }
        // The port is free again only once the thread blocked on the socket has left it.
        closers += AutoCloseable { udp.close(); tcp.close(); udpServer.join(); tcpServer.join() }
        return this
    }

    /** The DNS JSON API on a loopback port; returns its URL. */
    fun serveApi(): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/resolve") { exchange ->
            val query = exchange.requestURI.rawQuery.split("&").associate {
                it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            val name = query["name"] ?: ""
            val texts = lookup(name)
            val body = if (texts == null) {
                mapOf("Status" to 3)
            } else {
                // Unlike the public JSON API, answers carry no TTL, and the response has no TC, RD
                // or RA fields.
                mapOf("Status" to 0, "Answer" to texts.map { text ->
                    mapOf("name" to "$name.", "type" to 16, "data" to strings(text).joinToString(" ") { "\"$it\"" })
                })
            }
            val bytes = Gson().toJson(body).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        closers += AutoCloseable { server.stop(0) }
        return "http://127.0.0.1:${server.address.port}/resolve"
    }

    override fun close() = closers.forEach { it.close() }

    companion object {
        /** Reads a records file: one `<code> <text>` a line; a code may have several lines. */
        fun load(file: File): Map<String, List<String>> = file.readLines()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .groupBy({ it.substringBefore(' ') }, { it.substringAfter(' ').trim() })
    }
}
