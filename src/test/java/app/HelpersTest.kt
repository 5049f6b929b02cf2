/*
 * Pins exact results of the runtime helpers: array copying and filling, collection text and
 * template expansion, listenable futures from an executor service and a scheduled task, a lazy
 * value raced by threads, and content equality of pair and failure holders. Concurrency checks
 * wait on latches with timeouts, so a lost listener fails the test instead of hanging it.
 */
package app

import app.checks.Lambda
import app.collections.ArrayUtilsKt
import app.collections.BaseCollection
import app.collections.CollectionLambda
import app.concurrent.DelegatingListenableScheduledFuture
import app.concurrent.DelegatingListeningExecutorService
import app.concurrent.ListenableFuture
import app.concurrent.TaskFuture
import app.functions.Function0
import app.matching.MatchResult
import app.types.Failure
import app.types.LazyImpl
import app.types.Pair
import app.types.Result
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class HelpersTest {
    @Test
    fun arrayUtilsCopyFillAndFilter() {
        val objects = arrayOfNulls<Any>(9)
        // Copies source indices 2 up to 6 exclusive, the values 2, 3, 4 and 5, into the
        // destination from index 5, filling slots 5 to 8 and leaving 0 to 4 null.
        ArrayUtilsKt.copyObjectsInto(5, 2, 6, arrayOf<Any?>(0, 1, 2, 3, 4, 5, 6), objects)
        assertArrayEquals(arrayOf<Any?>(null, null, null, null, null, 2, 3, 4, 5), objects)
        val bytes = ByteArray(4)
        // Here the destination index comes second: source range 0 until 2, bytes 9 and 8, lands at
        // indices 1 and 2.
        ArrayUtilsKt.copyBytesInto(byteArrayOf(9, 8, 7), 1, 0, bytes, 2)
        assertArrayEquals(byteArrayOf(0, 9, 8, 0), bytes)
        assertArrayEquals(byteArrayOf(8, 7), ArrayUtilsKt.copyBytesOfRange(byteArrayOf(9, 8, 7), 1, 3))
        val tooFar = assertThrows(IndexOutOfBoundsException::class.java) { ArrayUtilsKt.copyBytesOfRange(byteArrayOf(1), 0, 2) }
        assertEquals("toIndex (2) is greater than size (1).", tooFar.message)
        // Nulls indices 5 and 6, which held 2 and 3, so only 4 and 5 survive the filter.
        ArrayUtilsKt.fillNulls(objects, 5, 7)
        assertEquals(listOf(4, 5), ArrayUtilsKt.filterNotNull(objects))
        val missing = assertThrows(NullPointerException::class.java) { ArrayUtilsKt.fillNulls(null, 0, 0) }
        assertTrue(missing.message!!.endsWith("<this>"))
    }

    @Test
    fun collectionTextNamesItselfAndTemplatesExpandAgainstAMatch() {
        val items = mutableListOf<Any>("a", 1)
        val collection = object : BaseCollection() {
            override val size get() = items.size
            override fun iterator() = items.iterator()
        }
        items.add(collection)
        assertEquals("[a, 1, (this Collection)]", collection.toString())
        // find() must run first, since Matcher.group throws IllegalStateException before any
        // match; it skips "mail" and matches "ann@host".
        val match = Regex("(\\w+)@(\\w+)").toPattern().matcher("mail ann@host").apply { find() }
        // With group 1 = ann and group 2 = host, "$2: $1" expands to "host: ann".
        assertEquals("host: ann", CollectionLambda(1, "$2: $1").invoke(MatchResult(match)))
    }

    @Test
    fun submittedTasksComeBackAsListenableFutures() {
        val service = DelegatingListeningExecutorService(Executors.newSingleThreadExecutor())
        val gate = CountDownLatch(1)
        val future = service.submit(java.util.concurrent.Callable { gate.await(); "done" }) as ListenableFuture
        val heard = CountDownLatch(2)
        future.addListener({ heard.countDown() }, Runnable::run)
        assertEquals(2L, heard.count)
        gate.countDown()
        // get() can return before done() runs the queued listener, so the latch is awaited further
        // down.
        assertEquals("done", future.get())
        future.addListener({ heard.countDown() }, Runnable::run)
        assertTrue(heard.await(5, TimeUnit.SECONDS))
        service.shutdown()
    }

    @Test
    fun scheduledTaskIsSeenAsOneListenableFuture() {
        val scheduler = Executors.newSingleThreadScheduledExecutor()
        val task = TaskFuture { 42 }
        // The TaskFuture is both what the scheduler runs and what listeners attach to; the
        // ScheduledFuture supplies delay and cancelling.
        val future = DelegatingListenableScheduledFuture(task, scheduler.schedule(task, 50, TimeUnit.MILLISECONDS))
        val heard = CountDownLatch(1)
        future.addListener({ heard.countDown() }, scheduler)
        assertTrue(future.getDelay(TimeUnit.MILLISECONDS) > 0)
        assertEquals(42, future.get(5, TimeUnit.SECONDS))
        assertTrue(heard.await(5, TimeUnit.SECONDS) && future.isDone)
        val later = TaskFuture { 1 }
        val cancelled = DelegatingListenableScheduledFuture(later, scheduler.schedule(later, 1, TimeUnit.HOURS))
        assertTrue(cancelled.cancel(false) && cancelled.isCancelled)
        scheduler.shutdown()
    }

    @Test
    fun lazyValueIsComputedOnceAcrossThreads() {
        val runs = AtomicInteger()
        // Counting runs and sleeping 20 ms keeps the first computation open while other threads
        // call getValue.
        val lazy = LazyImpl(object : Lambda(0), Function0 {
            override fun invoke(): Any? { runs.incrementAndGet(); Thread.sleep(20); return null }
        })
        assertEquals("Lazy value not initialized yet.", lazy.toString())
        val threads = List(4) { Thread { lazy.getValue() } }
        threads.forEach(Thread::start)
        threads.forEach(Thread::join)
        assertNull(lazy.getValue())
        assertEquals(1, runs.get())
        assertEquals("null", lazy.toString())
    }

    @Test
    fun valueHoldersCompareByContent() {
        assertEquals(Pair("a", null), Pair("a", null))
        // 67 is 2 * 31 + 5, so the expected hash combines the element hashes with a multiplier of
        // 31.
        assertEquals(67, Pair(2, 5).hashCode())
        assertEquals("(a, null)", Pair("a", null).toString())
        val error = IllegalStateException("x")
        assertEquals(Failure(error), Failure(error))
        // Equal messages but different exception objects make unequal failures, so failures
        // compare by the exception object itself.
        assertTrue(Failure(error) != Failure(IllegalStateException("x")))
        assertEquals(error, Result.exceptionOrNull(Failure(error)))
        assertNull(Result.exceptionOrNull("value"))
    }
}
