// Stand-in for the protocol library's ssh-agent part: the agent message numbers and the client's agent connection.
package com.jetbrains.rd.platform.codeWithMe.sshAgentProxy

import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SignRequestResult
import com.jetbrains.codeWithMe.model.SshAgentIdentity

@Suppress("ClassName")
enum class SSH_AGENT_COMMAND(val value: Int) {
  SSH_AGENT_FAILURE(5),
  SSH_AGENTC_REQUEST_IDENTITIES(11),
  SSH_AGENT_IDENTITIES_ANSWER(12),
  SSH_AGENTC_SIGN_REQUEST(13),
  SSH_AGENT_SIGN_RESPONSE(14),
  SSH_AGENTC_EXTENSION(27),
}

/** The client's ssh agent, as the protocol reaches it. */
interface SshAgentConnection {
  fun requestIdentities(arg: RequestIdentitiesArg): List<SshAgentIdentity>
  fun sign(arg: SignRequestArg): SignRequestResult
}
