/*
 * Lets the user edit the backend address. Save checks it with Backend.validate and shows the
 * message on the field; a valid address is stored (normalized by Backend) and MainActivity is told
 * through the reload flag to load its page again.
 */
package com.alvito.fee

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val backend = Backend(this)
        val field = findViewById<EditText>(R.id.backend_url)
        field.setText(backend.baseUrl)
        findViewById<Button>(R.id.save).setOnClickListener {
            val raw = field.text.toString()
            val error = Backend.validate(raw)
            if (error != null) {
                field.error = error
                return@setOnClickListener
            }
            backend.baseUrl = raw
            reloadRequested = true
            finish()
        }
    }

    companion object {
        @Volatile
        private var reloadRequested = false

        /** 返回是否要求主界面重载，并清掉该标记。 */
        fun consumeReloadFlag(): Boolean {
            val r = reloadRequested
            reloadRequested = false
            return r
        }
    }
}
