// Stand-in for the outside AI library's AIManager class (not available): the app's handle on the
// assistant service, which the host activity owns and hands to its screens. It is a
// BaseAIManager, so it sends the messages and streams the reply.
package org.sil.app.lib.common.ai;

public class AIManager extends BaseAIManager {
}
