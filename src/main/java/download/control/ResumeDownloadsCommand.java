package download.control;

import com.briridor.virtuososdk.client.IService;

import m.k_2;
import m.o_2;
import m.u.d.j_2;

public final class ResumeDownloadsCommand extends DownloadCommand {
    public final IService service;

    public ResumeDownloadsCommand(IService service) {
        super();
        j_2.f(service, "service");
        this.service = service;
    }

    @Override
    public void execute() {
        // Does nothing when the service is not bound, and raises no error.
        if (service.isBound()) {
            // Any Throwable from resumeDownloads is caught here and not rethrown, so execute
            // returns normally.
            try {
                m.j_2.a companion = m.j_2.p;
                service.resumeDownloads();
                m.j_2.b(o_2.a);
            } catch (Throwable th) {
                m.j_2.a companion2 = m.j_2.p;
                m.j_2.b(k_2.a(th));
            }
        }
    }
}
