/*
 * Holds test run settings: four flags, a seed, TLS, and three server-count tables for REST, SOAP
 * and external servers. Each table row is a domain with two count columns. isAnyReplicate and
 * numDomains derive their answers from the tables and store them in fields, so later table changes
 * may not be seen. The getters turn a null table into an empty one and keep it.
 */
package tests;

public class Configuration {
	boolean anyReplicate;
	boolean randomNames;
	boolean parallel;
	boolean failures;
	
	/**
	 * Replication and domain checks read columns 0 and 1 of a row as counts, and the numXServers
	 * methods pick the column by type.
	 */
	int[][] restServers;
	int[][] soapServers;
	int[][] extServers;
	
	boolean tls;
	long seed;
	/**
	 * -1 means not yet computed.
	 */
	int numDomains = -1;
	
	public Configuration( int[][] restServers, int[][] soapServers, int[][] extServers ){
		this(restServers, soapServers, extServers, false);
	}
	
	
	public Configuration( int[][] restServers, int[][] soapServers, int[][] extServers, boolean tls ){
		// All four flags start off and the seed is zero.
		this( false, false, false, false, restServers, soapServers, extServers, tls, 0);
	}

	public Configuration(boolean anyReplicate, boolean randomNames, boolean parallel, boolean failures,
			int[][] restServers, int[][] soapServers, int[][] extServers, boolean tls, long seed) {
		super();
		this.anyReplicate = anyReplicate;
		this.randomNames = randomNames;
		this.parallel = parallel;
		this.failures = failures;
		this.restServers = restServers;
		this.soapServers = soapServers;
		this.extServers = extServers;
		this.tls = tls;
		this.seed = seed;
	}


	public boolean isAnyReplicate() {
		// Only the first two domains are checked, and a count above 1 in either column of any
		// table sets the flag. Once true, the flag is kept and later calls skip the scan. For
		// example, rest {{1,2}} gives true.
		if( ! anyReplicate ) {
			// Calling the getter first replaces a null table, so the field read in the loop body
			// is never null.
			for( int i = 0; i <= 1 && i < getRestServers().length; i++)
				if( restServers[i][0] > 1 || restServers[i][1] > 1 )
					anyReplicate = true;
			for( int i = 0; i <= 1 && i < getSoapServers().length; i++)
				if( soapServers[i][0] > 1 || soapServers[i][1] > 1 )
					anyReplicate = true;
			for( int i = 0; i <= 1 && i < getExtServers().length; i++)
				if( extServers[i][0] > 1 || extServers[i][1] > 1 )
					anyReplicate = true;
		}
		return anyReplicate;
	}


	public void setAnyReplicate(boolean anyReplicate) {
		this.anyReplicate = anyReplicate;
	}


	public boolean isRandomNames() {
		return randomNames;
	}


	public void setRandomNames(boolean randomNames) {
		this.randomNames = randomNames;
	}


	public boolean isParallel() {
		return parallel;
	}


	public void setParallel(boolean parallel) {
		this.parallel = parallel;
	}


	public boolean isFailures() {
		return failures;
	}


	public void setFailures(boolean failures) {
		this.failures = failures;
	}


	public int[][] getRestServers() {
		// The empty array is stored, so later direct reads of the field see it as well.
		if( restServers == null ) 
			restServers = new int[0][2];
		
		return restServers;
	}


	public void setRestServers(int[][] restServers) {
		this.restServers = restServers;
	}


	public int[][] getSoapServers() {
		if( soapServers == null ) 
			soapServers = new int[0][2];
		return soapServers;
	}


	public void setSoapServers(int[][] soapServers) {
		this.soapServers = soapServers;
	}


	public int[][] getExtServers() {
		if( extServers == null ) 
			extServers = new int[0][2];
		
		return extServers;
	}


	public void setExtServers(int[][] extServers) {
		this.extServers = extServers;
	}


	public boolean isTls() {
		return tls;
	}


	public void setTls(boolean tls) {
		this.tls = tls;
	}


	public long getSeed() {
		return seed;
	}


	public void setSeed(long seed) {
		this.seed = seed;
	}
	
	public int numDomains() {
		// The result is the 1-based index of the highest domain with a positive count. REST rows
		// are all scanned, but SOAP and external rows only up to the second. For example, rest
		// {{0,0},{1,0}} gives 2. If no count is positive, the value stays -1 and the scan runs
		// again on the next call.
		if( numDomains == -1) {
			for( int i = 0; i < getRestServers().length; i++)
				if( restServers[i][0] > 0 || restServers[i][1] > 0 )
					if( i + 1 > numDomains )
						numDomains = i + 1;
			// Unlike the other tables, a null SOAP table is skipped rather than replaced.
			if( soapServers != null) {
				for( int i = 0; i <= 1 && i < soapServers.length; i++)
					if( soapServers[i][0] > 0 || soapServers[i][1] > 0 )
						if( i + 1 > numDomains )
							numDomains = i + 1;
			}
				
			for( int i = 0; i <= 1 && i < getExtServers().length; i++)
				if( extServers[i][0] > 0 || extServers[i][1] > 0 )
					if( i + 1 > numDomains )
						numDomains = i + 1;
		}
		
		return numDomains;
	}
	
	
	public int numRestServers(int domain, int type) {
		int[][] servers = getRestServers();
		// A domain or type past the table's bounds yields 0 instead of an exception. For example,
		// domain 3 on a two-row table returns 0.
		if( domain < servers.length && type < servers[domain].length)
			return servers[domain][type];
		else
			return 0;
	}
	
	public int numSoapServers(int domain, int type) {
		int[][] servers = getSoapServers();
		if( domain < servers.length && type < servers[domain].length)
			return servers[domain][type];
		else
			return 0;
	}

	public int numExtServers(int domain, int type) {
		int[][] servers = getExtServers();
		if( domain < servers.length && type < servers[domain].length)
			return servers[domain][type];
		else
			return 0;
	}
	
}
