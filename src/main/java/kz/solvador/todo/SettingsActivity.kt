/*
 * Hosts the preferences screen: the activity puts a PreferenceFragmentCompat into the content
 * view, and that fragment builds its items from R.xml.root_preferences.
 */
package kz.solvador.todo

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat

/**
 * Writes theme_priority and daily_reminder to the default shared preferences; MainActivity
 * applies them in onResume.
 */
class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored state already carries the fragment, so it is only added on first creation.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
        }
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey)
        }
    }
}
