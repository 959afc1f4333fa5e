/*
 * Runs the TP1 test suite against a Docker image. It parses command-line options into BaseTest's
 * static settings, runs the deployment checks, then runs each workload through doRun, and finally
 * stops the image's containers and reports the accumulated result string. The settings must be
 * assigned before any test runs, because the tests read them from BaseTest. PriorRun and doRun
 * reuse an earlier results file, and each check reads the next position in it, so the call order
 * here must match the order in which that file was written. An exception stops the remaining
 * checks, but cleanup and exit still happen.
 */
package tests;

import docker.Docker;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;

import tests.deployment.DockerConnection;
import tests.deployment.DockerParallelism;
import tests.deployment.ImageProperties;
import tests.deployment.PropKeys;
import tests.deployment.TLSKeys;
import tests.workloads.ConcurrentUsersWorkload;
import tests.workloads.DiscoveryWorkload;
import tests.workloads.FeedsDelUserWorkload;
import tests.workloads.FeedsGetForwardWorkload;
import tests.workloads.FeedsGetWithTimeWorkload;
import tests.workloads.FeedsMixRemWorkload;
import tests.workloads.FeedsMixWorkload;
import tests.workloads.FeedsPostGetWorkload;
import tests.workloads.UsersDeleteWorkload;
import tests.workloads.UsersPostGetWorkload;
import tests.workloads.UsersPutWorkload;
import tests.workloads.UsersSearchWorkload;

import utils.Args;
import utils.Log;
import utils.Props;

public class TesterTP1 {

	
	static {
		// Runs before main so every java.util.logging record prints as only its level and message,
		// e.g. "INFO: starting". The format has to be set before the first SimpleFormatter is
		// built.
		System.setProperty("java.util.logging.SimpleFormatter.format", 
				"%4$s: %5$s\n");

	}
	
	public static void main(String[] args) throws Exception {

		final String image = Args.valueOf(args, "-image", "sd2223-tp1-sol") ;
		
		System.out.println("SD2223 +++ TP1 +++ Testing image: " + image);
		System.out.println("Version 3.4 - 2/04/2023");
		
		final String test = Args.valueOf(args, "-test", "1a") ;
		final String log = Args.valueOf(args, "-log", "INFO") ;
		final int sleep = Args.valueOf(args, "-sleep", 10) ;
		BaseTest.textsize = Args.valueOf(args, "-textsize", 256) ;
		BaseTest.kafkasleep = Args.valueOf(args, "-kafkasleep", 15);
		int timeout = Args.valueOf(args, "-timeout", 10) ;
		// The timeout is checked against 120 and shown as timeout/60. A value of 180 prints 3 and
		// ends the run before any test.
		if (timeout > 120) {
			System.out.println(String.format("Tem a certeza que quer colocar o valor de timeout em %d minutos.", timeout/60));
			return;
		}

		
		int interoptime = Args.valueOf(args, "-interop", 1000) ;
		// Same guard for the delay between operations: 3000 prints 3 and returns before any test.
		if (interoptime > 2000) {
			System.out.println(String.format("Tem a certeza que quer colocar o tempo entre opera\u00e7\u00f5es em %d segundos?", interoptime/1000));
			return;
		}
		BaseTest.interOpTime = interoptime;

		// Shifting a random long right unsigned by one makes it non-negative, so the base-32
		// default secret never starts with a minus sign.
		final String secret = Args.valueOf(args, "-secret", Long.toString(new SecureRandom().nextLong() >>> 1, 32)) ;
		BaseTest.showTesterStackTrace = Args.valueOf(args, "-trace", false) ;
		BaseTest.prettyPrint = Args.valueOf(args, "-pretty", false) ;
		BaseTest.silent = Args.valueOf(args, "-silent", false) ;
		
		boolean runTests1 = Args.valueOf(args, "-runtests1", true) ;
		boolean runTests2 = Args.valueOf(args, "-runtests2", false) ;

		boolean runWithTLS = Args.valueOf(args, "-withTLS", false) ;
		
		final String resultFile = Args.valueOf(args, "-resfile", "tmp/result.txt") ;		

		// Dumping is on by default but is forced off whenever -ft.jdoe is given as true.
		BaseTest.dump = Args.valueOf(args, "-dump", true) && ! Args.valueOf(args, "-ft.jdoe", false) ;
		final String threads = Args.valueOf(args, "-threads", "4") ;
		// The common ForkJoinPool reads this property when it is first created, so it only takes
		// effect if nothing has used the pool yet.
		System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", threads);		
		
		BaseTest.servicesAlways = Args.valueOf(args, "-services", false);
		boolean checkprior = Args.valueOf(args, "-checkprior", false) ;
		BaseTest.noOutput = Args.valueOf(args, "-nooutput", false) ;

		PriorRun prior = new PriorRun();

		Log.Log.setLevel(Level.parse(log));
		System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "OFF");

		// An unknown image ends the run at once, with exit status 0 like a normal finish.
		if( ! Docker.get().validImage( image)) {
			System.err.println("Image name provided was not found...");
			System.err.println("Use the name of image shown at the end of the output of the mvn install command...");
			System.exit(0);
		}

		if( test.length() > 5) {
			System.err.println("eg. -test 2c");
			System.exit(0);
		}
		
		// a trailing letter selects the first minor test
		try {
			BaseTest.minMajorTest = Integer.parseInt( test);
		} catch(Exception x) {
			// For "2c", parseInt on the whole text fails, so the major number comes from "2". The
			// letter's index in the space-led alphabet gives the minor number: a is 1, b is 2, c
			// is 3. A plain "1" sets only the major number.
			BaseTest.minMajorTest = Integer.parseInt( test.substring(0, test.length()-1));
			BaseTest.minMinorTest = " abcdefghijklmnopqrstuvwxyz".indexOf( test.charAt(test.length()-1));
		}

		BaseTest.image = image;
		BaseTest.sleep = sleep;
		BaseTest.secret = secret;
		BaseTest.timeout = timeout;
		
		try {

			boolean sequential = false;

			boolean parallel = ! sequential && Integer.parseInt( threads) > 1;
			
			if( checkprior) {
				// For example, "tmp/result.txt" becomes "tmp/result.old.txt". The expected count
				// differs by mode and decides whether that file counts as complete.
				String oldResultFile = resultFile.replace(".txt", ".old.txt");
				if( runTests1)
					prior = new PriorRun( new File( oldResultFile), 39);
				else
					prior = new PriorRun( new File( oldResultFile), 60);
					
			}
			
			// The deployment checks always run. nextResult(true) afterwards only moves past their
			// entry in the prior file, so the workload positions line up.
			new DockerConnection().major().test();
			prior.nextResult(true);
				
			
			new DockerParallelism().test();
			prior.nextResult(true);
	

			// Removes containers left over from this image and those named usersserver and
			// feedsserver before the image checks start.
			Docker.get().killByImage( image);

			Docker.get().killNamed("usersserver");
			Docker.get().killNamed("feedsserver");
			
			if( runTests1)
				new ImageProperties( true) 
					.test();
			else {
				new ImageProperties( false)
					.test();
			}
			prior.nextResult(true);

			
			// The TLS store check runs only when the first test group is off, and it also consumes
			// one prior-file position.
			if( !runTests1) {
				new TLSKeys()						
					.test();
				prior.nextResult(true);
			}


			Docker.get().killByImage( image);
			
			
			// SOAP counts as present only when the users SOAP main class property is non-empty. A
			// missing key falls back to empty and so means absent.
			boolean hasSoap  = Props.get( PropKeys.USERS_SOAP_SERVER_MAINCLASS.toString(), "").length() > 0;
			boolean hasProxy = false;

			boolean hasReplication = false;

			if( ! hasSoap)
				System.out.println("Skipping SOAP tests. SOAP mainclass not defined in messages.props. PLEASE CHECK if you have implemented SOAP.");
				
			
			if( runTests1 ) {
				
				// willRun is always true here. major true starts a new major number when doRun
				// skips, matching what .major() does when the workload runs. The lambda delays
				// building the workload until doRun decides to run it.
				doRun( prior, true, true, () -> new UsersPostGetWorkload( 
							new Configuration(new int[][] {{ 1, 0, 0 }}, null,null, runWithTLS))
								.major().test());
					

				doRun( prior, true, false, () -> new UsersPutWorkload(
						new Configuration(new int[][] {{ 1, 0, 0 }}, null,null, runWithTLS))
								.test());

				doRun( prior, true, false, () -> new UsersDeleteWorkload(
						new Configuration(new int[][] {{ 1, 1, 0 }}, null,null, runWithTLS))
					.test());

				doRun( prior, true, false, () -> new UsersSearchWorkload(
						new Configuration(new int[][] {{ 1, 0, 0 }}, null,null, runWithTLS))
					.test());
					
				doRun( prior, true, true, () -> new FeedsPostGetWorkload(
						new Configuration(new int[][] {{ 1, 1, 0 }}, null,null, runWithTLS))
					.major().test());

				doRun( prior, true, false, () -> new FeedsMixWorkload(
						new Configuration(new int[][] {{ 1, 1, 0 }}, null,null, runWithTLS))
						.test());
				
				doRun( prior, true, false, () -> new FeedsMixRemWorkload(
						new Configuration(new int[][] {{ 1, 1, 0 }}, null,null, runWithTLS))
						.test());
				
				doRun( prior, true, false, () -> new FeedsDelUserWorkload(
						new Configuration(new int[][] {{ 1, 1, 0 }}, null,null, runWithTLS))
					.test());
				
				doRun( prior, true, false, () -> new FeedsGetWithTimeWorkload(
						new Configuration(new int[][] {{ 1, 1, 0 }}, null,null, runWithTLS))
					.test());
				
				doRun( prior, true, false, () -> new FeedsGetForwardWorkload(
						new Configuration(new int[][] {{ 1, 1, 0 }}, null,null, runWithTLS))
					.test());
				
				// From here the earlier feeds workloads repeat with a two-row configuration
				// instead of one row.
				doRun( prior, true, true, () -> new DiscoveryWorkload(
						new Configuration(new int[][] {{ 1, 1, 0 }, { 1, 1, 0 }},null, null, runWithTLS))
							.major().test());

				doRun( prior, true, true, () -> new FeedsPostGetWorkload(
						new Configuration(new int[][] {{ 1, 1, 0 }, { 1, 1, 0 }}, null,null, runWithTLS))
							.major().test());

				doRun( prior, true, false, () -> new FeedsMixWorkload(
						new Configuration(new int[][] {{ 1, 1, 0 }, { 1, 1, 0 }}, null,null, runWithTLS))
							.test());
				
				doRun( prior, true, false, () -> new FeedsMixRemWorkload(
						new Configuration(new int[][] {{ 1, 1, 0 }, { 1, 1, 0 }}, null,null, runWithTLS))
							.test());

				doRun( prior, true, false, () -> new FeedsDelUserWorkload(
						new Configuration(new int[][] {{ 1, 1, 0 }, { 1, 1, 0 }}, null,null, runWithTLS))
							.test());

				doRun( prior, true, false, () -> new FeedsGetWithTimeWorkload(
						new Configuration(new int[][] {{ 1, 1, 0 }, { 1, 1, 0 }}, null,null, runWithTLS))
							.test());

				doRun( prior, true, false, () -> new FeedsGetForwardWorkload(
						new Configuration(new int[][] {{ 1, 1, 0 }, { 1, 1, 0 }}, null,null, runWithTLS))
							.test());
				
				
				
				doRun( prior, true, true, () -> new ConcurrentUsersWorkload(
						new Configuration(new int[][] {{ 1, 1, 0}}, null,null, runWithTLS))
							.major().test());
					
			}
			
			if( runTests2) {
				// Only sets the major test counter to 100.
				BaseTest.majorTest = 100;
			}
			
			if( ! hasSoap) 
				System.out.println("Skipped SOAP tests. SOAP mainclass not defined in feed.props. PLEASE CHECK if you have implemented SOAP.");
			
	
		} catch (Exception x) {
			// Marks the failure in the results string; no entry is added for the checks after the
			// one that threw.
			BaseTest.resultsStr.append("ooops...\t");
			System.err.println("oops...");
			if( BaseTest.showTesterStackTrace)
				x.printStackTrace();
		}
		// Reached both after success and after a caught exception, so the image's containers are
		// stopped in either case.
		Docker.get().killByImage( image);

		System.out.println("Test complete...");
		String resultStr = BaseTest.resultsStr.toString();

		// The results are printed and written only in silent mode. The file is created or
		// truncated, and a failed write is ignored.
		if( BaseTest.silent)
			System.out.println(resultStr);

		if( BaseTest.silent)
			try { Files.write( Paths.get( resultFile), resultStr.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING); } catch(Exception e) { }
		
		// The process exits with status 0 whatever the test outcome.
		System.exit(0);
	}
	
	/**
	 * Runs proc unless the prior run recorded OK at this position; with no prior entry,
	 * "OK".equals(null) is false, so it runs. When skipping, it appends the prior entry, or SKIP
	 * if there is none, and advances the counters as a run would. For example, OK with major true
	 * turns majorTest 3 into 4 and resets minorTest to 1.
	 */
	static void doRun( PriorRun prior, boolean willRun, boolean major, RunnableEx proc) throws Exception {
		String priorRes = prior.nextResult(willRun);
		if( willRun && ! "OK".equals( priorRes))
			proc.run();
		else {
			if( priorRes == null)
				priorRes = "SKIP";
			if( major) {
				BaseTest.majorTest++;
				BaseTest.minorTest = 1;
			}
			else
				BaseTest.minorTest++;
			
			BaseTest.resultsStr.append( priorRes);
			BaseTest.resultsStr.append("\t");
		}
	}

	/**
	 * Cursor over the whitespace-separated entries of an earlier results file; pos is the index of
	 * the next entry to hand out.
	 */
	static class PriorRun {
		String[] results = null;
		/**
		 * Becomes false only when the file's entry count differs from the expected count passed
		 * in.
		 */
		boolean complete = true;
		int pos = 0;
		/**
		 * No entries, so nextResult always returns null and doRun runs every check.
		 */
		PriorRun() {		
		}
		PriorRun( File f, int expected) {		
			if( f.exists()) {
				try {
					String str = FileUtils.readFileToString(f);
					results = str.split("\\s+");
					// A read failure leaves results null, which behaves like having no file.
					complete = results.length == expected;
				} catch(Exception e) {
					
				}
			}
		}
			
		
		/**
		 * Returns null once the entries run out. If the file is incomplete and the check will not
		 * run, it returns SKIP without advancing pos. Otherwise it returns the entry and moves pos
		 * on.
		 */
		String nextResult( boolean willRun) {
			if( results == null || pos >= results.length)
				return null;
			else {
				if( ! complete && ! willRun)
					return "SKIP";
				return results[ pos++];
			}
				
		}
		
	}
	/**
	 * Like Runnable but allowed to throw checked exceptions, so test calls that throw can be
	 * passed as lambdas.
	 */
	interface RunnableEx {
		void run() throws Exception;
	}
}
