package com.pelvetor.plan

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

// The hour ledger, stored as JSON in SharedPreferences.
// Samples of the same generation less than 20 s after the last span's end are
// merged into that span.
class Ledger(context: Context) {

    private val prefs = context.getSharedPreferences("hours", Context.MODE_PRIVATE)

    data class Span(val start: Long, val ms: Long, val gen: String)

    fun all(): MutableList<Span> {
        // A missing key yields an empty list.
        val array = JSONArray(prefs.getString("spans", "[]") ?: "[]")
        val list = mutableListOf<Span>()
        repeat(array.length()) { i ->
            val obj = array.getJSONObject(i)
            list.add(Span(obj.getLong("start"), obj.getLong("ms"), obj.getString("gen")))
        }
        return list
    }

    fun add(gen: String, ms: Long, now: Long) {
        // Only cellular generations are stored, so Wi-Fi or no connection leaves a gap that ends
        // merging.
        if (ms <= 0 || gen == Radio.NONE || gen == Radio.WIFI) return
        val list = all()
        val last = list.lastOrNull()
        val lastEnd = last?.let { it.start + it.ms } ?: 0L
        // Example: the last span starts at 1000 with ms 5000 and ends at 6000. A same-gen sample
        // at now 7000 is 1000 ms later, so ms becomes 6000. The span end follows the summed time,
        // not now.
        if (last != null && last.gen == gen && now - lastEnd < 20_000) {
            list[list.lastIndex] = last.copy(ms = last.ms + ms)
        } else {
            // The new span starts at now - ms so it covers exactly this sample.
            list.add(Span(start = now - ms, ms = ms, gen = gen))
        }
        // Spans that ended more than 48 hours ago are trimmed.
        val cutoff = now - 2 * HourService.DAY
        // Keeps spans whose end is within 48 h (172,800,000 ms), twice DAY, so a 24 h window
        // always has its data.
        val kept = list.filter { it.start + it.ms >= cutoff }
        val array = JSONArray()
        kept.forEach {
            array.put(JSONObject().put("start", it.start).put("ms", it.ms).put("gen", it.gen))
        }
        prefs.edit().putString("spans", array.toString()).apply()
    }

    // Milliseconds of gen time inside the window ending at `now`.
    fun inLast(gen: String, windowMs: Long, now: Long = System.currentTimeMillis()): Long {
        val cutoff = now - windowMs
        var total = 0L
        for (s in all()) {
            if (s.gen != gen) continue
            val end = s.start + s.ms
            // Clamps each span to the window. A span straddling the cutoff counts only its later
            // part, and one wholly before it gives a negative value that becomes 0.
            total += (minOf(end, now) - maxOf(s.start, cutoff)).coerceAtLeast(0)
        }
        return total
    }
}
