// Stand-in for the host's account service types: user data, service configuration, login, licences, agreements.
package com.intellij.ui

interface JBAccountInfoService {
  data class JBAData(val id: String, val loginName: String?, val email: String?)

  data class JbaServiceConfiguration(val accountUrl: String?)

  enum class LoginMode { AUTO, BROWSER, TOKEN }

  sealed interface LoginResult {
    data class LoginSuccessful(val jbaUser: JBAData) : LoginResult
    data class LoginFailed(val errorMessage: String) : LoginResult
  }

  sealed interface LicenseListResult {
    data class LicenseList(val licenses: List<String>) : LicenseListResult
    data class RequestFailed(val errorMessage: String) : LicenseListResult
    data class RequestDeclined(val message: String) : LicenseListResult
  }

  sealed interface AgreementAcceptanceResult {
    object Success : AgreementAcceptanceResult {
      override fun toString() = "Success"
    }
    data class Failure(val errorMessage: String) : AgreementAcceptanceResult
  }
}
