// Stand-in for the outside AI library's AIManager class (not available): the app's handle on the
// assistant service, which the host activity owns and hands to its screens.
package org.sil.app.lib.common.ai;

public class AIManager {
}
