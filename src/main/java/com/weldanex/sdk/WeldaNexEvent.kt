package com.weldanex.sdk

/**
 * One event, optionally carrying revenue.
 *
 * [revenue] is a decimal string (`"19.99"`), never a `Double`; when it is
 * set, [currency] is required.
 */
public class WeldaNexEvent @JvmOverloads constructor(
    public val token: String,
    public val revenue: String? = null,
    public val currency: String? = null,
    public val params: Map<String, Any> = emptyMap(),
    internal val revenueType: String = "purchase",
) {
    init {
        require(token.isNotBlank()) { "event token must not be blank" }
        require(revenue == null || REVENUE.matches(revenue)) {
            "revenue must be a decimal string like \"19.99\", was \"$revenue\""
        }
        // Currency is checked only when revenue is set; currency alone is allowed.
        require(revenue == null || !currency.isNullOrBlank()) {
            "currency is required when revenue is set — totals are grouped by currency"
        }
    }

    private companion object {
        /**
         * Any number of digits and no exponent: "19.99" passes, "1e3" and ".5" fail.
         */
        val REVENUE = Regex("""^-?\d+(\.\d+)?$""")
    }
}
