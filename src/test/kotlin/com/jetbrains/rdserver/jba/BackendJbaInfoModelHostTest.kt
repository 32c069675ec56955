/*
 * Checks BackendJbaInfoModelHost, which exposes the client's auth data as userData and idToken
 * views and forwards account requests to the client over jbaInfoModel. answerAsRefusingClient
 * makes the model's client side answer each request and log a description of it in requests. Each
 * host call can therefore be checked both for its result and for what went over the wire. A static
 * marker set through setMarker decides whether the host works at all.
 */
package com.jetbrains.rdserver.jba

import com.intellij.ide.gdpr.Version
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.ui.JBAccountInfoService
import com.jetbrains.rd.ide.model.JbaAuthDataModel
import com.jetbrains.rd.ide.model.JbaUserModel
import com.jetbrains.rd.ide.model.jbaInfoModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.protocol
import example.answerAsRefusingClient
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class BackendJbaInfoModelHostTest {
  private val lifetime = Lifetime.Eternal.createNested()
  private val session = ClientAppSession(lifetime, ClientKind.GUEST)
  /**
   * Descriptions of the requests the client side received, in order of arrival.
   */
  private val requests = ArrayList<String>()

  init {
    answerAsRefusingClient(session.protocol.jbaInfoModel) { requests += it }
  }

  @AfterEach
  fun end() {
    lifetime.terminate()
    // The marker is static, so it is put back here to keep a null set by one test from reaching
    // the next.
    BackendJbaInfoModelHost.setMarker("")
  }

  @Test
  fun `the views follow the client's auth data, and the client grants nothing`() = runBlocking {
    val host = BackendJbaInfoModelHost.getInstance(session)
    assertNull(host.userData.value)
    // Setting the auth data on the protocol property is enough for both views to update.
    session.protocol.jbaInfoModel.jbaAuthData.set(JbaAuthDataModel(JbaUserModel("42", "user", null), "token"))
    assertEquals(JBAccountInfoService.JBAData("42", "user", null), host.userData.value)
    assertEquals("token", host.idToken.value)

    assertEquals(JBAccountInfoService.JbaServiceConfiguration("http://localhost/account"), host.getServiceConfiguration())
    assertEquals(JBAccountInfoService.LoginResult.LoginFailed("login is not available"), host.performLogin(JBAccountInfoService.LoginMode.BROWSER, "github"))
    assertEquals(JBAccountInfoService.LicenseListResult.LicenseList(emptyList()), host.getAvailableLicenses("EX"))
    assertEquals(JBAccountInfoService.LicenseListResult.RequestDeclined("trials are not available"), host.issueTrialLicense("EX", listOf("statistics")))
    assertEquals(JBAccountInfoService.LicenseListResult.RequestDeclined("trials are not available"), host.dryRunIssueTrialLicense("EX"))
    assertEquals(JBAccountInfoService.AgreementAcceptanceResult.Failure("the agreement was not recorded"), host.recordAgreementAcceptance("EX", "terms", Version(2, 1)))
    // Each host call sent exactly one request, in call order, with its parameters unchanged. The
    // trial dry run sends GetLicensesParams rather than trial parameters.
    assertEquals(listOf(
      "client asked for the service configuration",
      "client asked to log in: LoginParams(loginMode=BROWSER, authProviderId=github)",
      "client asked for licences: GetLicensesParams(productCode=EX)",
      "client asked for a trial: IssueTrialLicenseParams(consentOptions=[statistics], productCode=EX)",
      "client asked for a trial dry run: GetLicensesParams(productCode=EX)",
      "client asked to record an agreement: RecordAgreementAcceptanceParams(productCode=EX, documentName=terms, acceptedVersion=2.1)"), requests)
  }

  @Test
  fun `without the marker the views are empty and the host cannot be had`() {
    val host = BackendJbaInfoModelHost.getInstance(session)
    session.protocol.jbaInfoModel.jbaAuthData.set(JbaAuthDataModel(JbaUserModel("42", "user", null), "token"))
    // Clearing the marker after the data is set empties the views of a host that already exists.
    // getInstance then refuses with IllegalStateException.
    BackendJbaInfoModelHost.setMarker(null)
    assertNull(host.userData.value)
    assertNull(host.idToken.value)
    assertThrows(IllegalStateException::class.java) { BackendJbaInfoModelHost.getInstance(session) }
  }
}
