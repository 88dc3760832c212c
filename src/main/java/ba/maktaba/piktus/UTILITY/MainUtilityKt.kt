/*
 * Capitalizes the first letter of each space-separated word and leaves other characters unchanged.
 */
@file:JvmName("MainUtilityKt")

package ba.maktaba.piktus.UTILITY

import java.util.Locale

fun String.ucwords(): String {
    return this.split(" ").joinToString(" ") { word ->
        word.replaceFirstChar {
            if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
        }
    }
}
