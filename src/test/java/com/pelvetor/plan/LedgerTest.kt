package com.pelvetor.plan

import com.pelvetor.plan.Ledger.Span
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LedgerTest {

    private val ledger = Ledger(RuntimeEnvironment.getApplication())

    @Test
    fun sameGenerationWithin20sMerges() {
        ledger.add(Radio.G4, 5000, 6000)
        // 19,999 ms after the span's end at 6000.
        ledger.add(Radio.G4, 1000, 25_999)
        assertEquals(listOf(Span(1000, 6000, Radio.G4)), ledger.all())
    }

    @Test
    fun otherGenerationOrLaterSampleStartsASpan() {
        ledger.add(Radio.G4, 5000, 6000)
        ledger.add(Radio.G5, 1000, 7000)
        // 20,000 ms after the 5G span's end at 7000.
        ledger.add(Radio.G5, 1000, 27_000)
        val spans = listOf(Span(1000, 5000, Radio.G4), Span(6000, 1000, Radio.G5), Span(26_000, 1000, Radio.G5))
        assertEquals(spans, ledger.all())
    }

    @Test
    fun wifiNoneAndEmptySamplesAreNotStored() {
        ledger.add(Radio.WIFI, 1000, 1000)
        ledger.add(Radio.NONE, 1000, 1000)
        ledger.add(Radio.G4, 0, 1000)
        assertEquals(emptyList<Span>(), ledger.all())
    }

    @Test
    fun spansEndedOver48HoursAgoAreDropped() {
        ledger.add(Radio.G4, 1000, 1000)
        ledger.add(Radio.G3, 1000, 2000)
        // The cutoff is 2000: the 3G span ending there stays, the 4G one ending at 1000 goes.
        ledger.add(Radio.G2, 1000, 2000 + 2 * HourService.DAY)
        assertEquals(listOf(Radio.G3, Radio.G2), ledger.all().map { it.gen })
    }

    @Test
    fun inLastCountsOnlyThePartInsideTheWindow() {
        ledger.add(Radio.G4, 10_000, 10_000)
        ledger.add(Radio.G3, 1000, 12_000)
        // The 4G span 0..10000 straddles the cutoff 8000, and lies wholly before the cutoff 13000.
        assertEquals(2000, ledger.inLast(Radio.G4, 6000, 14_000))
        assertEquals(0, ledger.inLast(Radio.G4, 1000, 14_000))
    }
}
