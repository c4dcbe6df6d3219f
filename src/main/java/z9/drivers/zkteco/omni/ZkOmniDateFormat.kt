package z9.drivers.zkteco.omni

import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone

/**
 * Encodes and decodes date fields for ZK Omni user table and user info commands.
 *
 * Three formats are supported, chosen via [DateFormatOption]:
 *
 * - **Disabled**: All date fields are sent as `"0"`.
 * - **Format 0 YYYYMMDD**: Dates are sent as a YYYYMMDD string (e.g., `"20251231"`).
 * - **Format 1 Seconds**: Dates are sent as seconds since the pseudo-epoch (2000-01-01),
 *   using a custom 31-day-per-month, 372-day-per-year encoding.
 *
 * Null dates are always sent as `"0"` regardless of format.
 */
object ZkOmniDateFormat {
    private const val SECONDS_PER_DAY = 86_400
    private const val DAYS_PER_MONTH = 31
    private const val MONTHS_PER_YEAR = 12
    private const val DAYS_PER_YEAR = DAYS_PER_MONTH * MONTHS_PER_YEAR // 372
    private const val BASE_YEAR = 2000

    /** Maximum value representable as a signed 32-bit int. */
    private const val MAX_FORMAT_1_SECONDS = Integer.MAX_VALUE.toLong()

    /** Fifty pseudo-years expressed in Format 1 seconds. */
    private const val FIFTY_YEARS_FORMAT_1_SECONDS =
        50L * DAYS_PER_YEAR * SECONDS_PER_DAY

    enum class DateFormatOption {
        /** All date fields sent as "0". */
        DISABLED,
        /** YYYYMMDD string encoding (e.g., "20251231"). */
        FORMAT_0_YYYYMMDD,
        /** Seconds since pseudo-epoch (2000-01-01) with 31-day month, 372-day year. */
        FORMAT_1_SECONDS,
    }

    data class DecodedFields(
        val year: Int,
        val mon: Int,
        val day: Int,
        val hour: Int,
        val min: Int,
        val sec: Int,
    )

    /**
     * Encode a [Date] as a Format 0 YYYYMMDD string (e.g., "20251231").
     * Returns "0" if [date] is null.
     */
    fun encodeFormat0(date: Date?, timeZone: TimeZone): String {
        if (date == null) return "0"
        val cal = GregorianCalendar(timeZone)
        cal.time = date
        val year = cal.get(Calendar.YEAR)
        val month = cal.get(Calendar.MONTH) + 1 // Calendar.MONTH is 0-based
        val day = cal.get(Calendar.DAY_OF_MONTH)
        return "%04d%02d%02d".format(year, month, day)
    }

    /**
     * Encode decomposed date/time fields as Format 1 seconds.
     *
     * @throws IllegalArgumentException if [year] < 2000 or any field is out of range
     */
    fun encodeFormat1Fields(
        year: Int,
        mon: Int,
        day: Int,
        hour: Int = 0,
        min: Int = 0,
        sec: Int = 0,
    ): Long {
        require(year >= BASE_YEAR) { "Year must be >= $BASE_YEAR, got $year" }
        require(mon in 1..MONTHS_PER_YEAR) { "Month must be 1-12, got $mon" }
        // Day 31 is accepted for every month because each pseudo-month has 31 day slots.
        require(day in 1..DAYS_PER_MONTH) { "Day must be 1-31, got $day" }
        require(hour in 0..23) { "Hour must be 0-23, got $hour" }
        require(min in 0..59) { "Minute must be 0-59, got $min" }
        require(sec in 0..59) { "Second must be 0-59, got $sec" }

        // Example: 2025-12-31 gives 25*372 + 11*31 + 30 = 9671 pseudo-days, times 86400 =
        // 835,574,400 seconds. Days a real month lacks are simply never used.
        val pseudoDays = ((year - BASE_YEAR) * DAYS_PER_YEAR) +
            ((mon - 1) * DAYS_PER_MONTH) +
            (day - 1)
        return (pseudoDays.toLong() * SECONDS_PER_DAY) + (hour * 3600L) + (min * 60L) + sec
    }

    /**
     * Encode a [Date] as a Format 1 seconds integer string.
     * Returns "0" if [date] is null or year < 2000.
     * Returns "0" if the encoded value would exceed [MAX_FORMAT_1_SECONDS].
     */
    fun encodeFormat1(date: Date?, timeZone: TimeZone): String {
        if (date == null) return "0"
        val tt = format1Seconds(date, timeZone) ?: return "0"
        // Values past Int.MAX_VALUE (about pseudo-year 2066) are sent as "0", the same as an unset
        // date.
        if (tt > MAX_FORMAT_1_SECONDS) return "0"
        return tt.toString()
    }

    private fun format1Seconds(date: Date, timeZone: TimeZone): Long? {
        val cal = GregorianCalendar(timeZone)
        cal.time = date

        val era = cal.get(Calendar.ERA)
        val year = cal.get(Calendar.YEAR)
        // The era check is needed because Calendar.YEAR counts upward in BC, so a BC year of 2000
        // or more would otherwise pass.
        if (era != GregorianCalendar.AD || year < BASE_YEAR) return null

        return encodeFormat1Fields(
            year = year,
            mon = cal.get(Calendar.MONTH) + 1,
            day = cal.get(Calendar.DAY_OF_MONTH),
            hour = cal.get(Calendar.HOUR_OF_DAY),
            min = cal.get(Calendar.MINUTE),
            sec = cal.get(Calendar.SECOND),
        )
    }

    // ---- Decode ----

    /**
     * Decode a Format 0 YYYYMMDD string back to a [Date] (midnight in [timeZone]).
     * Returns null if the string is "0", blank, or unparseable.
     */
    fun decodeFormat0(encoded: String, timeZone: TimeZone): Date? {
        if (encoded == "0" || encoded.isBlank()) return null
        // The length check keeps substring in range. Input such as "20251301" still yields a date,
        // since a default GregorianCalendar is lenient and rolls the month over.
        if (encoded.length != 8) return null
        return try {
            val year = encoded.substring(0, 4).toInt()
            val month = encoded.substring(4, 6).toInt()
            val day = encoded.substring(6, 8).toInt()
            val cal = GregorianCalendar(timeZone)
            // set() leaves the milliseconds of the current time in place, so they are cleared next
            // to land exactly on midnight.
            cal.set(year, month - 1, day, 0, 0, 0)
            cal.set(Calendar.MILLISECOND, 0)
            cal.time
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Decode Format 1 seconds into date/time fields.
     */
    fun decodeFormat1Fields(tt: Long): DecodedFields {
        var remaining = tt

        // Fields are peeled off the smallest unit first and the final quotient is the year offset.
        // For example, 835,574,400 decodes to 2025-12-31 00:00:00. Day 31 of a shorter month rolls
        // into the next month when set on the lenient calendar.
        val sec = (remaining % 60).toInt().also { remaining /= 60 }
        val min = (remaining % 60).toInt().also { remaining /= 60 }
        val hour = (remaining % 24).toInt().also { remaining /= 24 }
        val day = (remaining % DAYS_PER_MONTH).toInt() + 1
        remaining /= DAYS_PER_MONTH
        val mon = (remaining % MONTHS_PER_YEAR).toInt() + 1
        remaining /= MONTHS_PER_YEAR
        val year = remaining.toInt() + BASE_YEAR

        return DecodedFields(year = year, mon = mon, day = day, hour = hour, min = min, sec = sec)
    }

    /**
     * Decode a Format 1 encoded value to a [Date] in [timeZone].
     * Returns null if the string is "0", blank, or cannot be parsed.
     */
    fun decodeFormat1(encoded: String, timeZone: TimeZone): Date? {
        if (encoded == "0" || encoded.isBlank()) return null
        return try {
            val fields = decodeFormat1Fields(encoded.toLong())
            val cal = GregorianCalendar(timeZone)
            cal.set(fields.year, fields.mon - 1, fields.day, fields.hour, fields.min, fields.sec)
            cal.set(Calendar.MILLISECOND, 0)
            cal.time
        } catch (_: Exception) {
            null
        }
    }

    // ---- Combined encode (uses single date for start_time/end_time) ----

    /**
     * Encode a single [Date] using the given [option] and [timeZone].
     * Prefer [encodeStartTime]/[encodeEndTime] for start_time/end_time fields.
     */
    fun encode(date: Date?, option: DateFormatOption, timeZone: TimeZone): String {
        return when (option) {
            DateFormatOption.DISABLED -> "0"
            DateFormatOption.FORMAT_0_YYYYMMDD -> encodeFormat0(date, timeZone)
            DateFormatOption.FORMAT_1_SECONDS -> encodeFormat1(date, timeZone)
        }
    }

    // ---- start_time / end_time specific encoding ----

    /**
     * Encode a Date as start_time according to the date format option.
     *
     * - DISABLED: "0"
     * - FORMAT_0: YYYYMMDD string (e.g., "20250115")
     * - FORMAT_1: seconds since Jan 1, 2000 (overflow protected)
     *
     * Null dates encode as "0".
     */
    fun encodeStartTime(date: Date?, option: DateFormatOption, timeZone: TimeZone): String {
        if (option != DateFormatOption.FORMAT_1_SECONDS || date == null) {
            return encode(date, option, timeZone)
        }

        // Unlike encodeFormat1, an overflowing start_time is clamped to Int.MAX_VALUE instead of
        // becoming "0", so a far-future start stays set.
        val tt = format1Seconds(date, timeZone) ?: return "0"
        return minOf(tt, MAX_FORMAT_1_SECONDS).toString()
    }

    /**
     * Encode a Date as end_time according to the date format option.
     *
     * - DISABLED: "0"
     * - FORMAT_0: YYYYMMDD string (e.g., "20250115")
     * - FORMAT_1: seconds since Jan 1, 2000 (overflow protected)
     *
     * Null dates encode as "0". Under FORMAT_1, dates before year 2000 encode as "1".
     */
    fun encodeEndTime(date: Date?, option: DateFormatOption, timeZone: TimeZone): String {
        if (option != DateFormatOption.FORMAT_1_SECONDS || date == null) {
            return encode(date, option, timeZone)
        }

        // "0" would read as no end time, so a pre-2000 end becomes "1".
        val tt = format1Seconds(date, timeZone) ?: return "1"

        return when {
            // 2000-01-01 00:00:00 encodes to 0 and is bumped to "1" for the same reason.
            tt <= 0 -> "1"
            // Past the maximum, the end is dropped to "0", meaning no end time.
            tt > MAX_FORMAT_1_SECONDS -> "0"
            else -> tt.toString()
        }
    }

    /**
     * Under Format 1, replaces an unset end_time ("0") with start_time plus fifty pseudo-years,
     * capped at [MAX_FORMAT_1_SECONDS], when start_time is set.
     *
     * Formats 0 and DISABLED return end_time unchanged.
     */
    fun endTimeUnderStartTime(
        startTime: String,
        endTime: String,
        option: DateFormatOption,
    ): String {
        // Only Format 1 with a set start_time and an unset end_time is changed.
        if (option != DateFormatOption.FORMAT_1_SECONDS) return endTime
        if (startTime == "0") return endTime
        if (endTime != "0") return endTime

        // start_time is set but end_time would read as "no end time" - use 50 years, capped at the
        // signed 32-bit maximum the format allows
        val startSeconds = startTime.toLong()
        return minOf(startSeconds + FIFTY_YEARS_FORMAT_1_SECONDS, MAX_FORMAT_1_SECONDS).toString()
    }
}
