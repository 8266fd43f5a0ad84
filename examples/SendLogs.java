import com.obrezo.remotelogger.ObreZoRemoteLogger;
import com.obrezo.remotelogger.ObreZoRemoteLoggerBuilder;

import java.util.Scanner;

/**
 * A caller of the library: sends each line of standard input, with its line end, as one record.
 * Run as: java -cp target/classes examples/SendLogs.java ENDPOINT APIKEY GROUP LOG
 */
public class SendLogs {
	public static void main(String[] args) {
		ObreZoRemoteLogger logger = new ObreZoRemoteLoggerBuilder()
				.withEndpoint(args[0])
				.withApiKey(args[1])
				.withLogGroupName(args[2])
				.withLogName(args[3])
				.withDebug(true)
				.buildAndInit();
		// Each token ends right after a line end, so the line end stays in the record.
		Scanner lines = new Scanner(System.in, "UTF-8").useDelimiter("(?<=\n)");
		while (lines.hasNext()) {
			logger.enqueueRecord(lines.next());
		}
		// Returning from main leaves the rest to the shutdown hook, which delivers it.
	}
}
