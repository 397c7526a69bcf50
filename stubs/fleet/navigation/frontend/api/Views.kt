// Stand-in for fleet.navigation.frontend.api: view type ids and locations of views that other
// plug-ins provide (AI chat, terminal, workspace tree).
package fleet.navigation.frontend.api

import fleet.api.FileAddress
import fleet.navigation.common.api.ViewTypeId
import kotlinx.serialization.Serializable

@Serializable
enum class AiChatSource { User }

@Serializable
enum class AiChatType { LLM }

@Serializable
data class AiChatLocation(val threadId: String?, val source: AiChatSource, val type: AiChatType)

val aiChatViewType: ViewTypeId<AiChatLocation> = ViewTypeId("ai-chat")

@Serializable
sealed class TerminalLocation {
  @Serializable
  data class New(val workingDirectory: FileAddress) : TerminalLocation()
}

val terminalViewTypeId: ViewTypeId<TerminalLocation> = ViewTypeId("terminal")

val workspaceTreeViewTypeId: ViewTypeId<Unit> = ViewTypeId("workspace-tree")
