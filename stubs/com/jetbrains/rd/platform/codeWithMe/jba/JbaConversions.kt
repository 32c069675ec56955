// Stand-in for the protocol library's account conversions between models and the host's types.
package com.jetbrains.rd.platform.codeWithMe.jba

import com.intellij.ui.JBAccountInfoService.AgreementAcceptanceResult
import com.intellij.ui.JBAccountInfoService.JBAData
import com.intellij.ui.JBAccountInfoService.JbaServiceConfiguration
import com.intellij.ui.JBAccountInfoService.LicenseListResult
import com.intellij.ui.JBAccountInfoService.LoginMode
import com.intellij.ui.JBAccountInfoService.LoginResult
import com.jetbrains.rd.ide.model.AgreementAcceptanceResultModel
import com.jetbrains.rd.ide.model.JbaServiceConfigurationModel
import com.jetbrains.rd.ide.model.JbaUserModel
import com.jetbrains.rd.ide.model.LicenseListResultModel
import com.jetbrains.rd.ide.model.LoginModeModel
import com.jetbrains.rd.ide.model.LoginResultModel

fun fromModel(user: JbaUserModel) = JBAData(user.id, user.loginName, user.email)

fun fromModel(configuration: JbaServiceConfigurationModel) = JbaServiceConfiguration(configuration.accountUrl)

fun fromModel(result: LoginResultModel): LoginResult =
  result.user?.let { LoginResult.LoginSuccessful(fromModel(it)) } ?: LoginResult.LoginFailed(result.errorMessage ?: "")

fun fromModel(result: LicenseListResultModel): LicenseListResult = when {
  result.errorMessage == null -> LicenseListResult.LicenseList(result.licenses)
  result.declined -> LicenseListResult.RequestDeclined(result.errorMessage)
  else -> LicenseListResult.RequestFailed(result.errorMessage)
}

fun fromModel(result: AgreementAcceptanceResultModel): AgreementAcceptanceResult =
  result.errorMessage?.let { AgreementAcceptanceResult.Failure(it) } ?: AgreementAcceptanceResult.Success

fun toModel(loginMode: LoginMode) = LoginModeModel.valueOf(loginMode.name)
