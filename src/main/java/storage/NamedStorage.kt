package storage

import android.content.Context

// Preferences under the given name, or the default name when none is given.
class NamedStorage(context: Context, name: String?) {
    val preferences = context.getSharedPreferences(name ?: DEFAULT_NAME, Context.MODE_PRIVATE)

    companion object {
        const val DEFAULT_NAME = "NamedStorage.DEFAULT"
    }
}
