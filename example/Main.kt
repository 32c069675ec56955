/*
 * Runs one job, chosen by name from the first argument, and passes it the remaining arguments as
 * input. The job gets a Host with the application, a client session in a fresh lifetime and a
 * project named "example".
 */
package example

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlin.system.exitProcess

/** The host's part: the application, one connected client's session and an open project. */
class Host(val application: Application, val session: ClientAppSession, val project: Project)

/**
 * Maps each job name to its function; the keys also form the usage message.
 */
private val jobs: Map<String, (Host, List<String>) -> Unit> = mapOf(
  "ssh-agent" to ::sshAgentJob,
  "cef-query" to ::cefQueryJob,
  "cef-resource" to ::cefResourceJob,
  "highlighters" to ::highlightersJob,
  "port-validate" to ::portValidateJob,
  "port-filter" to ::portFilterJob,
  "port-manager" to ::portManagerJob,
  "pids-using-port" to ::pidsUsingPortJob,
  "process-info" to ::processInfoJob,
  "suggestion" to ::suggestionJob,
  "connect" to ::connectJob,
  "connect-transport" to ::connectTransportJob,
  "start-session" to ::startSessionJob,
  "resolve" to ::resolveJob,
  "default-project" to ::defaultProjectJob,
  "action-registry" to ::actionRegistryJob,
  "action-requests" to ::actionRequestsJob,
  "update-caches" to ::updateCachesJob,
  "timestamps" to ::timestampsJob,
  "completion-preview" to ::completionPreviewJob,
  "alt-enter" to ::altEnterJob,
  "mod-command" to ::modCommandJob,
  "editor-states" to ::editorStatesJob,
  "undo" to ::undoJob,
  "console-filter" to ::consoleFilterJob,
  "account" to ::accountJob,
  "tool-window" to ::toolWindowJob,
  "tool-window-mode" to ::toolWindowModeJob,
  "project-view-data" to ::projectViewDataJob,
  "project-view-pane" to ::projectViewPaneJob,
  "combo-box" to ::comboBoxJob,
  "new-item-panel" to ::newItemPanelJob,
  "converter-util" to ::converterUtilJob,
  "popup" to ::popupJob,
  "chooser" to ::chooserJob,
  "balloon" to ::balloonJob,
  "mirror-window" to ::mirrorWindowJob,
  "window-input" to ::windowInputJob,
  "local-components" to ::localComponentsJob,
  "flush-alarm" to ::flushAlarmJob,
)

fun main(args: Array<String>) {
  // With no arguments the key is null, and so is the job.
  val job = jobs[args.firstOrNull()]
  if (job == null) {
    System.err.println("usage: JOB INPUT..., where JOB is one of ${jobs.keys.joinToString()}")
    // Exit code 2 for a missing or unknown job name, 0 after a job finishes.
    exitProcess(2)
  }
  // Jobs nest their lifetimes in this one; a job that throws skips the terminate and exit below
  // and ends main with that exception.
  val sessionLifetime = Lifetime.Eternal.createNested()
  job(Host(ApplicationManager.getApplication(), ClientAppSession(sessionLifetime), Project("example")), args.drop(1))
  sessionLifetime.terminate()
  // exitProcess ends the JVM even if threads the jobs started, such as the AWT event thread, are
  // still alive.
  exitProcess(0)
}
