/*
 * Hooks the Wordeck widget into app-widget broadcasts through the shared receiver base.
 */
package ev.mana.wordeck.android.widget

import ev.mana.widget.ManaGlanceWidgetReceiver

class WordeckWidgetReceiver : ManaGlanceWidgetReceiver(WordeckWidget())
