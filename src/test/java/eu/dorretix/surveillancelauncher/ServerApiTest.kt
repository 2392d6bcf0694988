/*
 * Runs ServerApi's licence and update checks against a local HTTP server and checks how each
 * answer maps to a ServerResult and to LicenseManager's mode. The server is either
 * VendorServerStandIn or a bare HttpServer built by replyWith, and both bind
 * VendorServerStandIn.DEFAULT_PORT. The stop field holds whichever server is running, so the
 * @After hook shuts it down. A test that needs a second server must call stop first, because the
 * port can only be bound once.
 */
package eu.dorretix.surveillancelauncher

import com.sun.net.httpserver.HttpServer
import eu.dorretix.surveillancelauncher.stubs.VendorServerStandIn
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The licence and update answers that startup rests on. */
@RunWith(RobolectricTestRunner::class)
class ServerApiTest {
    private val context = RuntimeEnvironment.getApplication()
    private var stop: () -> Unit = {}

    @After
    fun stopServer() = stop()

    /** A server on the stand-in's port that answers every request with [body]. */
    private fun replyWith(body: String, status: Int = 200) {
        // Binding the same port as VendorServerStandIn lets ServerApi reach this server unchanged;
        // a second bind while one is running would throw.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", VendorServerStandIn.DEFAULT_PORT), 0)
        // The context matches every path under /api, so each request gets the same body and
        // status.
        server.createContext("/api") { exchange ->
            val bytes = body.toByteArray()
            // The body's byte length goes out as Content-Length; for the three-space body that is
            // 3.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        stop = { server.stop(0) }
    }

    @Test
    fun licenceRefusalKeepsTheTrial() = runBlocking {
        val standIn = VendorServerStandIn().start()
        stop = standIn::stop
        // The app id from initialize is what the server must receive as device_id.
        val appId = LicenseManager.initialize(context).appId

        val result = ServerApi.checkLicense(context, context.getString(R.string.app_name), appId)

        val response = (result as ServerResult.Success).value
        assertEquals(LicenseServerMode.TRIAL, response.mode)
        assertFalse(response.appExists)
        assertEquals(LicenseMode.TRIAL_ACTIVE, LicenseManager.applyServerResponse(context, response).mode)
        // single() fails the test unless exactly one form reached the server.
        val form = standIn.receivedForms.single()
        assertEquals(appId, form["device_id"])
        assertEquals(context.getString(R.string.app_id), form["app_id"])
    }

    @Test
    fun fullAnswerIsTheOnlyWayToTheFullVersion() = runBlocking {
        // pay_until has spaces around it, and the assertion below expects them trimmed.
        replyWith("""[{"response":"OK","state":"full","pay_until":" 2030-12-31 "}]""")

        val response = (ServerApi.checkLicense(context, "app", "device") as ServerResult.Success).value

        assertEquals(LicenseServerMode.FULL, response.mode)
        assertEquals("2030-12-31", response.payUntil)
        assertEquals(LicenseMode.FULL, LicenseManager.applyServerResponse(context, response).mode)
    }

    @Test
    fun unreachableServerAndHttpErrorsAreUnreachable() = runBlocking {
        // No server is running yet, so the connection fails.
        assertEquals(
            ServerFailureReason.SERVER_UNREACHABLE,
            (ServerApi.checkLicense(context, "app", "device") as ServerResult.Failure).reason
        )
        // A well-formed FULL body under status 500 still gives SERVER_UNREACHABLE, so a non-2xx
        // status decides the outcome whatever the body says.
        replyWith("""{"response":"ok","state":"FULL"}""", status = 500)
        assertEquals(
            ServerFailureReason.SERVER_UNREACHABLE,
            (ServerApi.checkLicense(context, "app", "device") as ServerResult.Failure).reason
        )
        // Neither failure changed the stored licence mode, which stays at the trial.
        assertEquals(LicenseMode.TRIAL_ACTIVE, LicenseManager.current(context).mode)
    }

    @Test
    fun invalidAndEmptyRepliesFail() = runBlocking {
        replyWith("<html>maintenance</html>")
        assertEquals(
            ServerFailureReason.INVALID_RESPONSE,
            (ServerApi.checkLicense(context, "app", "device") as ServerResult.Failure).reason
        )
        // The first server has to be stopped before the second can bind the same port.
        stop()
        // Whitespace only gives NO_RESPONSE, while non-JSON text gave INVALID_RESPONSE above.
        replyWith("   ")
        assertEquals(
            ServerFailureReason.NO_RESPONSE,
            (ServerApi.checkLicense(context, "app", "device") as ServerResult.Failure).reason
        )
    }

    @Test
    fun updateAnswers() = runBlocking {
        val standIn = VendorServerStandIn().start()
        stop = standIn::stop
        val manager = AppUpdateManager(context)
        // With nothing offered, the answer is UpToDate.
        assertTrue((manager.checkForUpdate() as ServerResult.Success).value is AppUpdateCheckResult.UpToDate)

        // The space in the file name comes back percent-encoded as %20 in the expected fileUrl.
        standIn.offeredUpdate = VendorServerStandIn.OfferedUpdate(99, "https://127.0.0.1:18766/app update.apk")
        val offered = (manager.checkForUpdate() as ServerResult.Success).value
        assertEquals(
            AppUpdateInfo(versionCode = 99, fileUrl = "https://127.0.0.1:18766/app%20update.apk"),
            (offered as AppUpdateCheckResult.UpdateAvailable).updateInfo
        )

        // An update file that would not come over https is an invalid answer.
        standIn.offeredUpdate = VendorServerStandIn.OfferedUpdate(99, "http://127.0.0.1/app.apk")
        assertEquals(
            ServerFailureReason.INVALID_RESPONSE,
            (manager.checkForUpdate() as ServerResult.Failure).reason
        )
    }
}
