/*
 * Names a task for CnCThreadPoolExecutor's start and finish log lines and nests Range, an
 * immutable start and end pair.
 */
package app.download.api.concurrent;

public interface Named<IMPL> {

    String getName();

    class Range{
        public final int start;
        public final int end;

        public Range(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }
}
