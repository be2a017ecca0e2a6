/*
 * Hosts the app in one activity that passes all its drawing to Compose when it is created.
 */
package www.sbstechnologies.sbscrm

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole UI is the AppEntry composable.
        setContent {
            AppEntry()
        }
    }
}
