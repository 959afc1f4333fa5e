/*
 * Drives a test run from the command line. It reads options into static fields of BaseTest, checks
 * that the Docker image exists and parses the requested starting test, then runs the deployment
 * checks in a fixed order, removing containers between stages. Results accumulate in
 * BaseTest.resultsStr as one tab-separated token per check. PriorRun can replay the tokens of an
 * earlier results file so that doRun skips checks already marked OK; each check consumes one
 * token, which keeps positions aligned with the order of checks. On reaching the end, main exits
 * with status 0.
 */
package tests;

import docker.Docker;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.Security;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import tests.deployment.DockerConnection;
import tests.deployment.DockerParallelism;
import tests.deployment.ImageProperties;
import tests.deployment.PropKeys;
import tests.deployment.TLSKeys;

import utils.Args;
import utils.Log;
import utils.Props;

public class Tester {
	
	static {
		// Formats each log record as its level, a colon and the message, one record per line.
		System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s\n");
	}

	/**
	 * Lets doRun take a body that throws checked exceptions, which Runnable cannot.
	 */
	interface RunnableEx {
		void run() throws Exception;
	}

	public static void main(String[] args) throws Exception {

		// Registers Bouncy Castle as a JCA security provider for later cryptographic lookups.
		Security.addProvider(new BouncyCastleProvider());

		// Check initial parameters
		String image = Args.valueOf(args, "-image", "sd2223-tp1-sol");

		System.out.println("SD2122 +++ TP2 +++ Testing image: " + image);
		System.out.println("Version 04.2 - 30/05/2022");

		// Major test number - each major test includes several tests
		String test = Args.valueOf(args, "-test", "1a");
		String log = Args.valueOf(args, "-log", "INFO");

		int sleep = Args.valueOf(args, "-sleep", 5);
		BaseTest.sleepT = sleep;
		BaseTest.kafkasleep = Args.valueOf(args, "-kafkasleep", 10);
		BaseTest.failSleep = Args.valueOf(args, "-failsleep", 15);
		int timeout = Args.valueOf(args, "-timeout", 10);
		// Values above 120 end the run after a message that reports the value divided by 60 as
		// minutes.
		if( timeout > 120) {
			System.out.println( String.format("Tem a certeza que quer colocar o valor de timeout em %d minutos.", timeout/60));
			return;
		}
		BaseTest.tokenvalid = Args.valueOf(args, "-tokenvalid", 10);
		
		int interoptime = Args.valueOf(args, "-interop", 1000);
		// Values above 2000 end the run; the message converts the value from milliseconds to
		// seconds.
		if( interoptime > 2000) {
			System.out.println( String.format("Tem a certeza que quer colocar o tempo entre operações em %d segundos?", interoptime/1000));
			return;
		}
		BaseTest.interOpTime = interoptime;
		// The default secret is the current System.nanoTime rendered in base 32, so it differs
		// from run to run.
		String secret = Args.valueOf(args, "-secret", Long.toString(System.nanoTime(), 32));
		BaseTest.showTesterStackTrace = Args.valueOf( args, "-trace", false);
		BaseTest.prettyPrint = Args.valueOf( args, "-pretty", false);
		BaseTest.silent = Args.valueOf( args, "-silent", false);
		boolean runTests1 = Args.valueOf( args, "-runtests1", false);
		boolean runTests2 = Args.valueOf( args, "-runtests2", true);
		Args.valueOf( args, "-withTLS", true);
		boolean withProxy = Args.valueOf( args, "-withproxy", true);
		String resultFile =  Args.valueOf( args, "-resfile", "tmp/result.txt");
		
		BaseTest.dump = Args.valueOf( args, "-dump", true) && ! Args.valueOf( args, "-ft.mateus", false);
		String threads = Args.valueOf( args, "-threads", "4");
		// The common ForkJoinPool reads this property when it is first created, so it has to be
		// set before any parallel work starts.
		System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", threads);
		BaseTest.servicesAlways = Args.valueOf( args, "-services", false);
		boolean checkprior = Args.valueOf( args, "-checkprior", false);
		BaseTest.noOutput = Args.valueOf( args, "-nooutput", false);
		BaseTest.tracehttp = Args.valueOf( args, "-tracehttp", false);
		
		
		PriorRun prior = new PriorRun();

		// Configure logging
		Log.Log.setLevel(Level.parse(log));
		System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "OFF");

		// Test if docker image exists
		if (!Docker.get().validImage(image)) {
			System.err.println("Image name provided was not found...");
			System.err.println("Use the name of image shown at the end of the output of the mvn install command...");
			System.exit(0);
		}

		// Test the test string - separate number and the final char
		if( test.length() > 5) {
			System.err.println("eg. -test 2c");
			System.exit(0);
		}
		
		// A purely numeric id such as 12 sets only the major number. For 2c, parsing fails, so the
		// last character is stripped to give major 2, and the minor becomes the index of c in the
		// alphabet string that starts with a space, which is 3, so a maps to 1.
		try {
			BaseTest.minMajorTest = Integer.parseInt(test);
		} catch (Exception x) {
			BaseTest.minMajorTest = Integer.parseInt(test.substring(0, test.length() - 1));
			BaseTest.minMinorTest = " abcdefghijklmnopqrstuvwxyz".indexOf(test.charAt(test.length() - 1));
		}

		BaseTest.image = image;
		BaseTest.sleep = sleep;
		BaseTest.secret = secret;
		BaseTest.timeout = timeout;


		try {
			var sequential = false;
			var parallel = ! sequential && Integer.parseInt(threads) > 1;
			
			// Previous results are read from the file named by swapping .txt for .old.txt, so
			// tmp/result.txt becomes tmp/result.old.txt. Whether 39 or 60 tokens count as a
			// complete prior run depends on -runtests1.
			if( checkprior ) {
				var oldResultFile = resultFile.replace(".txt", ".old.txt");
				if( runTests1 )
					prior = new PriorRun( new File(oldResultFile), 39);
				else
					prior = new PriorRun( new File(oldResultFile), 60);
			}
			
			new DockerConnection().major().test();
			// Each stage consumes one prior token so that later tokens stay aligned with their
			// checks.
			prior.nextResult(true);
			
			new DockerParallelism().test();
			prior.nextResult(true);
			
			// Removes containers left by the earlier stages before the image properties are
			// checked.
			Docker.get().killByImage(image);
			Docker.get().killNamed("filesserver");
			Docker.get().killNamed("kafka");
			
			if( runTests1)
				new ImageProperties(true).test();
			else
				new ImageProperties(false).test();
			prior.nextResult(true);
			
			if( ! runTests1 ) {
				new TLSKeys().test();
				prior.nextResult(true);
			}
			
			Docker.get().killByImage(image);

			// ------- Validate if SOAP or REST
			
			boolean hasSoap = Props.get(PropKeys.USERS_SOAP_SERVER_MAINCLASS.toString(), "").length() > 0;
			// Each feature counts as present when its main class property is non-empty.
			boolean hasProxy0 = Props.get(PropKeys.FEEDS_PROXY_SERVER_MAINCLASS.toString(), "").length() > 0;
			boolean hasProxy = hasProxy0 && withProxy;
			boolean hasReplication = Props.get(PropKeys.FEEDS_REP_SERVER_MAINCLASS.toString(), "").length() > 0;
			
			if (!hasSoap)
				System.out.println(
						"Skipping SOAP tests. SOAP mainclass not defined in messages.props. PLEASE CHECK if you have implemented SOAP.");

			// ----------------------- //
			if( runTests2) {
				BaseTest.majorTest = 100;
			}
			if (!hasSoap)
				System.out.println(
						"Skipped SOAP tests. SOAP mainclass not defined in trab.props. PLEASE CHECK if you have implemented SOAP.");
		} catch (Exception x) {

			// The failure is recorded in the results line itself; the stack trace is printed only
			// with -trace.
			BaseTest.resultsStr.append("ooops...\t");
			System.err.println("oops...");
			if (BaseTest.showTesterStackTrace)
				x.printStackTrace();
		}

		Docker.get().killByImage(image);
		Docker.get().killByImage("kafka");
		System.out.println("Test complete...");

		// Show results on console
		var resultStr = BaseTest.resultsStr.toString();
		// Results are printed, and written to the result file, only in silent mode; the file is
		// created or truncated.
		if (BaseTest.silent ) {
			System.out.println(resultStr);
		} 
		
		// Write results to file
		if (BaseTest.silent ) {
			try {
				Files.write(Paths.get(resultFile), resultStr.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
			} catch (Exception e) {
			}
		}

		System.exit(0);
	}

	/**
	 * Runs proc when willRun is set and the prior result is anything but OK. Otherwise the
	 * counters advance as if the test had run, with a major skip moving to the next major test and
	 * resetting minor to 1. The prior token, or SKIP when there is none, is appended in its place.
	 */
	static void doRun( PriorRun prior, boolean willRun, boolean major, RunnableEx proc) throws Exception {
		var priorRes = prior.nextResult(willRun);		
		if( (willRun && ! "OK".equals(priorRes)) )
			proc.run();
		else {
			if( priorRes == null)
				priorRes = "SKIP";
			if( major) {
				BaseTest.majorTest ++;
				BaseTest.minorTest = 1;
			}
			else
				BaseTest.minorTest ++;
			BaseTest.resultsStr.append(priorRes);
			BaseTest.resultsStr.append("\t");
			BaseTest.println(" Skipped...");
		}
	}
	
	/**
	 * Holds the whitespace-separated tokens of an earlier results file and hands them out in
	 * order; when no file was given, nextResult returns null every time.
	 */
	static class PriorRun { 
		String[] results = null;
		boolean complete = true;
		int pos = 0;
		PriorRun() {}
		PriorRun(File f, int expected) {
			if( f.exists()) {
				try {
					String str = FileUtils.readFileToString(f);
					results = str.split( "\\s+");
					// A token count other than expected marks the prior run as incomplete; a
					// missing or unreadable file leaves results null.
					complete = results.length == expected;
				} catch( Exception e) {
				}
			}
		}
		/**
		 * Only returning a stored token advances pos. For an incomplete prior run, a check that
		 * will not run gets SKIP and pos stays unchanged, and past the last token null is
		 * returned.
		 */
		String nextResult(boolean willRun) {
			if( results != null && pos < results.length) {
				if( complete || willRun)
					return results[pos++];
				else
					return "SKIP";
			}
			else
				return null;
		}
	}


}
