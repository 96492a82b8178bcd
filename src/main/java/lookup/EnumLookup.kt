package lookup

/** A lookup over the constants of an enum; AdTheme keeps one built from its values(). */
interface EnumLookup

/** The [EnumLookup] backed by the array of the enum's values(). */
class EnumArrayLookup(val values: Array<out Enum<*>>) : EnumLookup
