package com.weldanex.sdk

/**
 * One ad impression's revenue, as the mediation SDK reported it.
 *
 * @property mediationNetwork the SDK that rendered the ad. Groups the report.
 * @property revenue a plain decimal string such as `0.001234`. Build it
 *   with `BigDecimal.valueOf(value)`, **not** with `String.valueOf(value)`,
 *   which can render a double in scientific notation and is rejected here.
 * @property currency required, must not be blank.
 */
public class WeldaNexAdRevenue @JvmOverloads constructor(
    public val mediationNetwork: String,
    public val revenue: String,
    public val currency: String,
    public val adNetwork: String? = null,
    public val adUnit: String? = null,
    public val placement: String? = null,
    public val format: String? = null,
    public val precision: String? = null,
    public val params: Map<String, Any> = emptyMap(),
) {
    init {
        require(mediationNetwork.isNotBlank()) {
            "mediationNetwork must not be blank — it is what a report groups by"
        }
        require(currency.isNotBlank()) { "currency must not be blank" }
        require(DECIMAL.matches(revenue)) {
            "revenue must be a plain decimal string such as \"0.001234\", not " +
                "\"$revenue\". Mediation SDKs report a double; convert it with " +
                "BigDecimal.valueOf(value) rather than String.valueOf(value), " +
                "which can render 1.0E-4."
        }
    }

    internal fun toEvent(): WeldaNexEvent {
        val custom = buildMap<String, Any> {
            // Caller params go in first, so the named fields below overwrite any params entry
            // under the same key.
            putAll(params)
            this["mediation_network"] = mediationNetwork
            // Null fields are left out of the map rather than stored as null.
            adNetwork?.let { this["ad_network"] = it }
            adUnit?.let { this["ad_unit"] = it }
            placement?.let { this["placement"] = it }
            format?.let { this["format"] = it }
            precision?.let { this["precision"] = it }
        }
        // DECIMAL is stricter than the event's own revenue check, so this construction never fails
        // on revenue.
        return WeldaNexEvent(
            token = TOKEN,
            revenue = revenue,
            currency = currency,
            params = custom,
            revenueType = REVENUE_TYPE,
        )
    }

    public companion object {
        internal const val TOKEN = "ad_revenue"
        internal const val REVENUE_TYPE = "ad"

        /**
         * Optional minus, 1 to 12 integer digits, at most 6 decimals: "0.001234" passes, while
         * "1.0E-4", ".5" and "0.1234567" fail.
         */
        private val DECIMAL = Regex("""^-?[0-9]{1,12}(\.[0-9]{1,6})?$""")
    }
}
