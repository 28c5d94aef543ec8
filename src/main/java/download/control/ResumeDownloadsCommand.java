/*
 * Resumes downloads through the service when execute runs. Nothing happens if the service is not
 * bound, and any Throwable from the resume call is caught and dropped, so callers get no failure
 * signal.
 */
package download.control;

import com.briridor.virtuososdk.client.IService;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class ResumeDownloadsCommand extends DownloadCommand {
    public final IService service;

    public ResumeDownloadsCommand(IService service) {
        super();
        Intrinsics.checkNotNullParameter(service, "service");
        this.service = service;
    }

    @Override
    public void execute() {
        if (service.isBound()) {
            try {
                service.resumeDownloads();
            } catch (Throwable th) {
            }
        }
    }
}
