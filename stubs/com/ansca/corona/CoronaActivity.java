// A plain stand-in for the Corona engine's activity. The engine is not served by any registry and is
// not rebuilt here; AccessibleCoronaActivity uses nothing of it beyond android.app.Activity.
package com.ansca.corona;

/**
 * Empty here, whereas the engine's own class starts the Corona runtime.
 */
public class CoronaActivity extends android.app.Activity {
}
