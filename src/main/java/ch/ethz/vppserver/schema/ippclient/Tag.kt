/*
 * Value and name pair with an optional description and a Short max parsed from text.
 */
package ch.ethz.vppserver.schema.ippclient

class Tag(var value: String, var name: String) {

    var description: String? = null

    var max: Short? = null

    constructor(value: String, name: String, description: String): this(value, name) {
        this.description = description
    }

    constructor(value: String, name: String, description: String, max: String) : this(value, name, description) {
        // toShort throws NumberFormatException on non-numeric or out-of-range text.
        this.max = max.toShort()
    }
}
