/*
 * Watches one sign-in field. Edits to the email field update the saved email draft, and any edit
 * clears a shown local validation error and redraws the auth status.
 */
package com.privira.android

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class NativeScreensEmailWatcher(
    private val field: EditText,
    private val screens: NativeScreens,
) : TextWatcher {
    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        // Compared by identity, so only the exact email EditText updates the draft.
        if (field === screens.authEmail) {
            screens.authEmailDraft = sequence?.toString().orEmpty()
        }
        if (screens.authLocalError != null) {
            screens.authLocalError = null
            screens.renderAuthStatus()
        }
    }

    override fun afterTextChanged(edit: Editable?) = Unit
}
