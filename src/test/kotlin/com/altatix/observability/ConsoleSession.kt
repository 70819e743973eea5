/*
 * A console on a temporary folder that writes runners.json, kube.json and xray.json only when it
 * is given their text, and keeps everything printed in one buffer. say returns only the output of
 * one line by slicing the buffer from its size before the call. card takes the card id from that
 * output, and until polls a condition and fails with the current captures.
 */
package com.altatix.observability

import com.altatix.client.observability.CaptureView
import com.altatix.console.Console
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Assertions.fail

/** A console on a temporary folder with the stand-ins' files, typed into as a person does. */
class ConsoleSession(kube: String? = null, xray: String? = null, runners: String? = null) {
  val folder: Path = Files.createTempDirectory("session")
  val root = folder.toString()
  private val bytes = ByteArrayOutputStream()
  /**
   * Null text writes nothing and returns null, so the console gets no file for it.
   */
  private fun file(name: String, text: String?) = text?.let { Files.writeString(folder.resolve(name), it) }
  val console = Console(folder, file("runners.json", runners), file("kube.json", kube), file("xray.json", xray), folder, PrintStream(bytes, true))
  val observability = console.observability

  /**
   * kube and xray rewrite the files during a test.
   */
  fun kube(text: String) = file("kube.json", text)
  fun xray(text: String) = file("xray.json", text)

  /** What the console prints for [line]. */
  suspend fun say(line: String): String {
    val from = bytes.size()
    console.handle(line)
    // Bytes from from onward were printed while this line was handled.
    return String(bytes.toByteArray().copyOfRange(from, bytes.size()))
  }

  /** The id of the card the tool call of [line] shows. */
  suspend fun card(line: String): String =
    say(line).let { Regex("""card (\S+) \(""").find(it)?.groupValues?.get(1) ?: fail(it) }

  /**
   * The first capture that captures lists for the folder.
   */
  suspend fun latest(): CaptureView = observability.captures(root).first()

  /** Waits up to [seconds] for [done], polling as a capture page would. */
  suspend fun until(seconds: Int = 10, done: suspend () -> Boolean) {
    // seconds * 10 polls 100 ms apart: the default of 10 gives up to 100 polls.
    repeat(seconds * 10) { if (done()) return; delay(100) }
    fail<Unit>("not within $seconds s: ${observability.captures(root)}")
  }
}
