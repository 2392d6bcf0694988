/*
 * Builds the launcher's settings menu as a Compose column of full-width buttons whose D-pad
 * neighbours are wired explicitly through FocusRequesters. The constructor supplies everything the
 * column needs. Callbacks handle actions, and MutableState holders are set to open dialogs or to
 * report export outcomes. FocusRequesters cover the menu's own buttons and outside targets such as
 * the camera, purchase and legal entries. Each button hands its own requester to
 * rememberSettingsFocus whenever its focus changes. Some up and down links are chosen from
 * isDefaultLauncher, restrictedMode and the license mode, which lets the chain bypass the launcher
 * button or end at a different target.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * The class only holds references: every mutable value it touches lives in the MutableState
 * holders passed in, so the owner reads the results of clicks from those holders.
 */
internal class SettingsMenuColumn(
    private val onSelectHomeGrid: () -> Unit,
    private val gridSelectionFocusRequester: FocusRequester,
    private val systemSettingsFocusRequester: FocusRequester,
    private val networkSettingsFocusRequester: FocusRequester,
    private val isDefaultLauncher: Boolean,
    private val restrictedMode: Boolean,
    private val languageSettingsFocusRequester: FocusRequester,
    private val launcherButtonFocusRequester: FocusRequester,
    private val onRestrictedLauncherInfoRequested: () -> Unit,
    private val onSetDefaultLauncher: () -> Unit,
    private val onRestrictedImportSettingsRequested: () -> Unit,
    private val importSettingsFocusRequester: FocusRequester,
    private val exportSettingsFocusRequester: FocusRequester,
    private val onSystemInfoRequested: () -> Unit,
    private val appUpdateFocusRequester: FocusRequester,
    private val addCameraFocusRequester: FocusRequester,
    private val rememberSettingsFocus: (FocusRequester) -> Unit,
    private val openSettingsIntents: (List<Intent>, String) -> Unit,
    private val context: Context,
    private val showLanguageDialog: MutableState<Boolean>,
    private val showImportSettingsInfoDialog: MutableState<Boolean>,
    private val onExportSettings: () -> SettingsTransferResult,
    private val exportSuccessResult: MutableState<SettingsTransferResult.Success?>,
    private val exportErrorMessage: MutableState<String?>,
    private val purchaseFocusRequester: FocusRequester,
    private val legalInformationFocusRequester: FocusRequester,
    private val licenseSnapshot: MutableState<LicenseSnapshot>
) {
    // Lets an instance be called like a composable function, so it must be invoked from a
    // composable context; each call rebuilds the buttons from the current constructor values.
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            FocusedTextButton(
                text = stringResource(R.string.settings_select_home_grid),
                onClick = onSelectHomeGrid,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusProperties {
                        // The first entry sets no up link, so pressing up here falls back to
                        // Compose's default focus search.
                        down = systemSettingsFocusRequester
                        // Every entry in this column sends right to the same camera target, so
                        // moving right from any row lands on one place.
                        right = addCameraFocusRequester
                    },
                focusRequester = gridSelectionFocusRequester,
                onFocusChanged = { rememberSettingsFocus(gridSelectionFocusRequester) }
            )
            // Passes a single intent together with the translated label; what openSettingsIntents
            // does with the label is decided by the caller.
            FocusedTextButton(
                text = stringResource(R.string.settings_system_settings),
                onClick = {
                    openSettingsIntents(
                        listOf(Intent(Settings.ACTION_SETTINGS)),
                        context.getString(R.string.settings_system_settings)
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusProperties {
                        up = gridSelectionFocusRequester
                        down = networkSettingsFocusRequester
                        right = addCameraFocusRequester
                    },
                focusRequester = systemSettingsFocusRequester,
                onFocusChanged = { rememberSettingsFocus(systemSettingsFocusRequester) }
            )
            // Both intents go to openSettingsIntents in this order, wireless before Wi-Fi, under
            // one label.
            FocusedTextButton(
                text = stringResource(R.string.settings_network_settings),
                onClick = {
                    openSettingsIntents(
                        listOf(
                            Intent(Settings.ACTION_WIRELESS_SETTINGS),
                            Intent(Settings.ACTION_WIFI_SETTINGS)
                        ),
                        context.getString(R.string.settings_network_settings)
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusProperties {
                        up = systemSettingsFocusRequester
                        down = languageSettingsFocusRequester
                        right = addCameraFocusRequester
                    },
                focusRequester = networkSettingsFocusRequester,
                onFocusChanged = { rememberSettingsFocus(networkSettingsFocusRequester) }
            )
            // The click only flips showLanguageDialog to true; showing and closing the dialog is
            // left to whoever observes that state.
            FocusedTextButton(
                text = stringResource(R.string.settings_language),
                onClick = { showLanguageDialog.value = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusProperties {
                        up = networkSettingsFocusRequester
                        // When the app is the default launcher and not restricted, down jumps
                        // straight to import and bypasses the launcher button; in every other case
                        // it goes to the launcher button. Example: isDefaultLauncher = true and
                        // restrictedMode = true still goes to the launcher button.
                        down = if (isDefaultLauncher && !restrictedMode) {
                            importSettingsFocusRequester
                        } else {
                            launcherButtonFocusRequester
                        }
                        right = addCameraFocusRequester
                    },
                focusRequester = languageSettingsFocusRequester,
                onFocusChanged = { rememberSettingsFocus(languageSettingsFocusRequester) }
            )
            // Unlike the other rows, this button gets its requester and focus callback as separate
            // parameters, and its modifier carries only the focus links.
            LauncherSettingsButton(
                isDefaultLauncher = isDefaultLauncher,
                restrictedMode = restrictedMode,
                focusRequester = launcherButtonFocusRequester,
                onClick = {
                    if (restrictedMode) {
                        // In restricted mode the click only requests the info callback and does
                        // not try to change the default launcher.
                        onRestrictedLauncherInfoRequested()
                    } else {
                        onSetDefaultLauncher()
                    }
                },
                onFocused = { rememberSettingsFocus(launcherButtonFocusRequester) },
                modifier = Modifier.focusProperties {
                    up = languageSettingsFocusRequester
                    down = importSettingsFocusRequester
                    right = addCameraFocusRequester
                }
            )
            FocusedTextButton(
                text = stringResource(R.string.settings_import_settings),
                onClick = {
                    if (restrictedMode) {
                        // Restricted mode hands the import request to a callback instead of
                        // opening the import info dialog.
                        onRestrictedImportSettingsRequested()
                    } else {
                        showImportSettingsInfoDialog.value = true
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusProperties {
                        up = if (isDefaultLauncher && !restrictedMode) {
                            languageSettingsFocusRequester
                        } else {
                            launcherButtonFocusRequester
                        }
                        down = exportSettingsFocusRequester
                        right = addCameraFocusRequester
                    },
                focusRequester = importSettingsFocusRequester,
                onFocusChanged = { rememberSettingsFocus(importSettingsFocusRequester) }
            )
            FocusedTextButton(
                text = stringResource(R.string.settings_export_settings),
                onClick = {
                    when (val result = onExportSettings()) {
                        is SettingsTransferResult.Success -> {
                            // The success result is stored and the error is cleared, so after each
                            // export at most one of the two states is non-null.
                            exportSuccessResult.value = result
                            exportErrorMessage.value = null
                        }

                        is SettingsTransferResult.Failure -> {
                            // Clearing the old success result keeps a stale success from showing
                            // next to the new error.
                            exportSuccessResult.value = null
                            // The failure reason is first mapped to a string resource id by
                            // settingsTransferFailureMessage and then resolved with the context
                            // into the message text.
                            exportErrorMessage.value =
                                context.getString(
                                    settingsTransferFailureMessage(
                                        result.reason
                                    )
                                )
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusProperties {
                        up = importSettingsFocusRequester
                        down = appUpdateFocusRequester
                        right = addCameraFocusRequester
                    },
                focusRequester = exportSettingsFocusRequester,
                onFocusChanged = { rememberSettingsFocus(exportSettingsFocusRequester) }
            )
            // Last row of the column; its down link leaves the column for either the purchase or
            // the legal information entry.
            FocusedTextButton(
                text = stringResource(R.string.settings_system_info_updates),
                onClick = onSystemInfoRequested,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusProperties {
                        up = exportSettingsFocusRequester
                        // The license mode is read inside the focusProperties block, so the
                        // current value is used. Any mode other than FULL sends down to purchase,
                        // and only FULL goes to legal information.
                        if (licenseSnapshot.value.mode != LicenseMode.FULL) {
                            down = purchaseFocusRequester
                        } else {
                            down = legalInformationFocusRequester
                        }
                        right = addCameraFocusRequester
                    },
                focusRequester = appUpdateFocusRequester,
                onFocusChanged = { rememberSettingsFocus(appUpdateFocusRequester) }
            )
        }
    }
}
