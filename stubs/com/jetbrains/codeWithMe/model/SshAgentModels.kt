// Stand-in for the protocol's ssh-agent models: plain data holders.
package com.jetbrains.codeWithMe.model

class RequestIdentitiesArg(val requesterProcessInfo: String?)

/** A public key blob and its comment, as the agent protocol carries them. */
data class SshAgentIdentity(val key: ByteArray, val comment: ByteArray)

class SignRequestArg(
  val keyBlob: ByteArray,
  val data: ByteArray,
  val integerFlags: UInt,
  val requesterProcessInfo: String?,
  val callerId: String?,
)

sealed class SignRequestResult

class SuccessSignRequestResult(val signature: ByteArray) : SignRequestResult()

class FailureSignRequestResult : SignRequestResult()
