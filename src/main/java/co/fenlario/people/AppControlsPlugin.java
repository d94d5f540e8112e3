/*
 * Declares a Capacitor plugin named AppControls that adds no methods.
 */
package co.fenlario.people;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppControls")
public class AppControlsPlugin extends Plugin {
}
