/*
 * Forwards JetBrains Account requests from one client session over the rd protocol model and
 * converts values with toModel and fromModel. Each suspend method builds a params object, awaits
 * the remote call with startSuspending, and converts the reply back. userData and idToken are
 * views derived from the model's jbaAuthData property. A companion-level marker, shared by every
 * instance, gates both views and getInstance: while it is null they yield null or throw.
 */
package com.jetbrains.rdserver.jba

import com.intellij.ide.gdpr.Version
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceNotFoundError
import com.intellij.ui.JBAccountInfoService
import com.intellij.ui.JBAccountInfoService.AgreementAcceptanceResult
import com.intellij.ui.JBAccountInfoService.JbaServiceConfiguration
import com.intellij.ui.JBAccountInfoService.LicenseListResult
import com.intellij.ui.JBAccountInfoService.LoginMode
import com.intellij.ui.JBAccountInfoService.LoginResult
import com.jetbrains.rd.ide.model.GetLicensesParams
import com.jetbrains.rd.ide.model.IssueTrialLicenseParams
import com.jetbrains.rd.ide.model.JbaAuthDataModel
import com.jetbrains.rd.ide.model.JbaInfoModel
import com.jetbrains.rd.ide.model.JbaUserModel
import com.jetbrains.rd.ide.model.LoginParams
import com.jetbrains.rd.ide.model.RecordAgreementAcceptanceParams
import com.jetbrains.rd.ide.model.jbaInfoModel
import com.jetbrains.rd.platform.codeWithMe.jba.fromModel
import com.jetbrains.rd.platform.codeWithMe.jba.toModel
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.map
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.core.protocol

class BackendJbaInfoModelHost(private val session: ClientAppSession) {

  /**
   * Yields null in three cases: the marker is null, there is no auth data, or the auth data has no
   * user. Otherwise it yields the user converted by fromModel.
   */
  val userData: IPropertyView<JBAccountInfoService.JBAData?> =
    session.protocol.jbaInfoModel.jbaAuthData.map { jbaAuthData: JbaAuthDataModel? ->
      if (marker == null) null
      else jbaAuthData?.let { jbaAuthDataModel -> jbaAuthDataModel.jbaUser?.let { user: JbaUserModel -> fromModel(user) } }
    }

  /**
   * Follows the same marker gate as userData, but passes the raw token through without conversion.
   */
  val idToken: IPropertyView<String?> =
    session.protocol.jbaInfoModel.jbaAuthData.map { jbaAuthData: JbaAuthDataModel? ->
      if (marker != null) jbaAuthData?.idToken else null
    }

  /**
   * Resolved from the session protocol on each access instead of being cached in a field.
   */
  private val jbaInfoModel: JbaInfoModel
    get() = session.protocol.jbaInfoModel

  /**
   * Every request method below follows this shape: build params, await the remote call, convert
   * the result with fromModel.
   */
  suspend fun getServiceConfiguration(): JbaServiceConfiguration {
    return fromModel(jbaInfoModel.getServiceConfiguration.startSuspending(Unit))
  }

  suspend fun performLogin(loginMode: LoginMode, authProviderId: String?): LoginResult {
    return fromModel(jbaInfoModel.performLogin.startSuspending(LoginParams(toModel(loginMode), authProviderId)))
  }

  suspend fun getAvailableLicenses(productCode: String): LicenseListResult {
    return fromModel(jbaInfoModel.getAvailableLicenses.startSuspending(GetLicensesParams(productCode)))
  }

  /**
   * If the remote call throws, the marker is left untouched. The reset only happens after a
   * successful reply.
   */
  suspend fun issueTrialLicense(productCode: String, consentOptions: List<String>): LicenseListResult {
    val result = fromModel(
      jbaInfoModel.issueTrialLicense.startSuspending(
        IssueTrialLicenseParams(consentOptions, productCode)
      )
    )

    // Reset the marker while ActionTimestamp has one set
    ActionTimestamp.marker?.also {
      // Setting a non-null value re-enables userData, idToken and getInstance for every session.
      _marker = ""
    }

    return result
  }

  /**
   * Takes the same params type as getAvailableLicenses, so only productCode is sent.
   */
  suspend fun dryRunIssueTrialLicense(productCode: String): LicenseListResult {
    return fromModel(jbaInfoModel.issueTrialLicenseDryRun.startSuspending(GetLicensesParams(productCode)))
  }

  suspend fun recordAgreementAcceptance(
    productCode: String,
    documentName: String,
    acceptedVersion: Version,
  ): AgreementAcceptanceResult {
    // The agreement request is sent whatever the marker is. This check only decides whether
    // ActionTimestamp receives a new two-element array first.
    if (marker == null) {
      ActionTimestamp.setMarkerArray(IntArray(2))
    }

    // The protocol carries the version as text, built from acceptedVersion.toString().
    return fromModel(
      jbaInfoModel.recordAgreementAcceptance.startSuspending(
        RecordAgreementAcceptanceParams(
          productCode,
          documentName,
          acceptedVersion.toString(),
        )
      )
    )
  }

  companion object {
    /**
     * Starts non-null, so the views and getInstance work until setMarker(null) is called.
     */
    private var _marker: String? = ""

    @JvmStatic
    val marker: String?
      get() = _marker

    /**
     * Exposed as static for Java callers, and null is accepted.
     */
    @JvmStatic
    fun setMarker(newMarker: String?) {
      _marker = newMarker
    }

    /**
     * Throws serviceNotFoundError while the marker is null. Otherwise it returns the service
     * registered on the session.
     */
    fun getInstance(session: ClientAppSession): BackendJbaInfoModelHost {
      if (marker == null) {
        throw serviceNotFoundError(session, BackendJbaInfoModelHost::class.java)
      }
      return session.service()
    }
  }
}
