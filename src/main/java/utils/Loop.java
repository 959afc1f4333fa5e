package utils;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.stream.IntStream;

/**
 * Repeats work, in sequence or in parallel on the common ForkJoinPool that -threads sizes.
 */
public class Loop {

	public interface Times {
		void forEach(Runnable r);
	}

	public interface Items<T> {
		void forEach(Consumer<T> c);
	}

	public static Times times(int n, boolean parallel) {
		return r -> {
			// A new stream for each forEach call, since a stream can be consumed only once; this
			// lets a Times be reused.
			IntStream range = IntStream.range(0, n);
			(parallel ? range.parallel() : range).forEach(i -> r.run());
		};
	}

	public static <T> Items<T> items(Collection<T> items, boolean parallel) {
		// In parallel, the items run in no set order, so c must tolerate concurrent calls.
		return c -> (parallel ? items.parallelStream() : items.stream()).forEach(c);
	}
}
