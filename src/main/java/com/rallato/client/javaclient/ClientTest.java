/*
 * Command-line driver that parses host, port, password and TLS flags, builds a Client, and runs
 * one of three modes against that server. The default mode walks one connection through string,
 * expiry, list, set and hash commands and prints each result. The performance and pipeline modes
 * share one routine that starts 20 worker threads, each on its own connection, plus a reporter
 * thread. Workers and reporter share only per-thread counters, each guarded by its own lock
 * object, where -1 marks a finished worker. Every mode first checks the connection with heartbeat
 * and exits through Usage if that fails.
 */
package com.rallato.client.javaclient;

import java.io.IOException;
import java.net.InetSocketAddress;

public class ClientTest {
	private static String TEST_PASSWD= "0f1ffad618b3f5b64ecb5329d28b11ad";
	/**
	 * Prints the argument summary and ends the process with status 0, so a call never returns; the
	 * error paths rely on this instead of returning themselves.
	 */
	private static void Usage(){
        System.out.println("\nClientTest <-h|--host> host <-p:--port> port <-a:--password> password <-s|--secure>  [function|performance|pipeline]\n");
        
        System.exit(0);
    }
	
	/**
	 * Runs the commands in a fixed order on one ConnectionImp; the four keys are deleted first so
	 * printed results do not depend on earlier runs.
	 */
	private static void functional(Client client) {
		ConnectionImp conn= client.getConnection();
		if(!conn.heartbeat()) {
			System.out.println("Connect failed.");
			Usage();
		}else {
			System.out.println("Connect to '" + conn.getRemoteHost() + ":" + conn.getRemotePort() + "' ok.");
			String str_key= "str1";
			String str_value= "value1";
			String set_key= "set1";
			String h_key= "h1";
			String l_key= "l1";
			String[] lists = {"java", "C", "C++", "python", "php"};
			
			try {
				System.out.println("\nFunctional testing start...");
				conn.del(str_key);
				conn.del(set_key);
				conn.del(h_key);
				conn.del(l_key);
				System.out.println("\nset " + str_key + " = " + str_value + ": " + (conn.set(str_key, str_value) ? "ok" : "failed"));
				System.out.println("get: " + str_key + " = " + conn.get(str_key));
				System.out.println("get pexpire: " + conn.pttl(str_key));
				// pexpire takes milliseconds while ttl on the next line reports seconds, so the
				// 5000 ms set here is read back in seconds.
				System.out.println("set " + str_key + " expire to 5000ms: " + (conn.pexpire(str_key, 5000) ? "ok" : "failed"));
				System.out.println("get " + str_key + " expire: " + conn.ttl(str_key) + "s");
				System.out.println("delete " + str_key + ": " + (conn.del(str_key) ? "ok" : "failed"));
				
				System.out.println("\nlpush " + lists[0] + " to " + l_key + ": " + conn.lpush(l_key, lists[0]));
				System.out.println("lpush " + lists[1] + " to " + l_key + ": " + conn.lpush(l_key, lists[1]));
				System.out.println("rpush " + lists[2] + " to " + l_key + ": " + conn.rpush(l_key, lists[2]));
				System.out.println("rpush " + lists[3] + " to " + l_key + ": " + conn.rpush(l_key, lists[3]));
				System.out.println("rpush " + lists[4] + " to " + l_key + ": " + conn.rpush(l_key, lists[4]));
				System.out.println("lpop from " + l_key + ": " + conn.lpop(l_key));
				System.out.println("rpop from " + l_key + ": " + conn.rpop(l_key));		
				System.out.print("current " + l_key + " =");
				for(String str: conn.lrange(l_key)){System.out.print(" " + str);};System.out.println();
				
				System.out.println("\nsadd " + lists[0] + " to " + set_key + ": " + conn.sadd(set_key, lists[0]));
				System.out.println("sadd " + lists[1] + " to " + set_key + ": " + conn.sadd(set_key, lists[1]));
				System.out.println("sadd " + lists[2] + " to " + set_key + ": " + conn.sadd(set_key, lists[2]));
				System.out.println("sadd " + lists[3] + " to " + set_key + ": " + conn.sadd(set_key, lists[3]));
				System.out.println("sadd " + lists[4] + " to " + set_key + ": " + conn.sadd(set_key, lists[4]));
				// lists[4] is added a second time so the output shows what sadd returns for a
				// member already in the set.
				System.out.println("sadd " + lists[4] + " to " + set_key + ": " + conn.sadd(set_key, lists[4]));
				System.out.print("current " + set_key + " =");
				for(String str: conn.smembers(set_key)){System.out.print(" " + str);};System.out.println();
				
				System.out.println("\nhset (name : tony) to " + h_key + ": " + conn.hset(h_key, "name", "tony"));
				System.out.println("hset (age : 20) to " + h_key + ": " + conn.hset(h_key, "age", "20"));
				System.out.println("hincr age to 21: " + conn.hincr(h_key, "age", 1));
				System.out.print("current " + h_key + " =");
				boolean istype= true;
				// hgetAll yields a flat array of alternating field and value entries; istype flips
				// after each one, so entries 0, 2, 4 open a pair with '{' and entries 1, 3, 5
				// close it with '}'.
				for(String str: conn.hgetAll(h_key)){
					if(istype) System.out.print(" {" + str);
					else System.out.print(" = " + str + "} ");
					
					istype= !istype;
				};System.out.println();
			} catch (IOException e) {
				e.printStackTrace();
			}
		
			System.out.println("\nFunctional testing  ok.");
			conn.close();
		}
	}
	
	/**
	 * Single-key mode: pipe 1 makes each worker issue set, get and del on one key.
	 */
	private static void performance(Client client) {
		performance(client, 1);
	}
	
	/**
	 * Each worker loops for 120 seconds. With pipe above 1 it uses mset, mget and mdel over pipe
	 * keys and counts each call as pipe operations, so pipeline mode (pipe 20) adds 60 per
	 * iteration against 3 in single-key mode.
	 */
	private static void performance(Client client, int pipe) {
		final int max_threads= 20;
		ConnectionImp conn= client.getConnection();
		if(!conn.heartbeat()) {
			System.out.println("Connect failed.");
			Usage();
		}else {
			System.out.println("Connect to '" + conn.getRemoteHost() + ":" + conn.getRemotePort() + "' ok.");
			Thread[] threads= new Thread[max_threads];
			final Object[] lockers= new Object[max_threads];
			final int[] times= new int[max_threads];
			for(int i=0; i<max_threads; i++) {
				lockers[i]= new Object();
				times[i]= 0;
				// The thread name carries the slot index, which run parses back to pick its
				// counter and lock, because the loop variable i is not effectively final and
				// cannot be captured.
				threads[i]= new Thread(Integer.toString(i)){
					public void run(){
						int idx= Integer.parseInt(Thread.currentThread().getName());
						Connection connection= client.getConnection();		
						String[] mkey= new String[pipe];
						String[] mvalue= new String[pipe];
						for(int i=0; i<pipe; i++) {
							// Keys embed the worker index, so workers never share keys; worker 3
							// with pipe 20 uses thread-3-0 through thread-3-19.
							mkey[i]= "thread-" + idx + "-" + i;
							mvalue[i]= mkey[i] + "-value-" + i;
						}						
						long start= System.currentTimeMillis() + 120 * 1000;//120秒钟
						while(start > System.currentTimeMillis()) {							
							try {
								if(pipe <= 1) {
									connection.set(mkey[0], mvalue[0]);
									synchronized(lockers[idx]) {times[idx]++;}
									
									connection.get(mkey[0]);
									synchronized(lockers[idx]) {times[idx]++;}
									
									connection.del(mkey[0]);						
									synchronized(lockers[idx]) {times[idx]++;}
								}else {
									connection.mset(mkey, mvalue);
									synchronized(lockers[idx]) {times[idx]+= pipe;}
									
									connection.mget(mkey);
									synchronized(lockers[idx]) {times[idx]+= pipe;}
									
									connection.mdel(mkey);
									synchronized(lockers[idx]) {times[idx]+= pipe;}
								}			
							} catch (IOException e) {
								// On an I/O error the worker stops looping but still runs the
								// cleanup, close and -1 marking below.
								e.printStackTrace();break;
							}
						}
						
						try {
							// Deletes the worker's keys once more, because an exception can end
							// the loop after set or mset and before del.
							connection.mdel(mkey);
						} catch (IOException e) {
							e.printStackTrace();
						}
						connection.close();
						// -1 tells the reporter this worker is done; it is written under the same
						// lock the reporter reads with.
						synchronized(lockers[idx]) {times[idx]= -1;}
					}
				};
			}
			
			// Reporter: every 10 seconds it sums and resets the counters of workers still running
			// and prints the rate, stopping after a pass in which every counter is -1.
			Thread notice_thread= new Thread(){
				public void run(){
					System.out.println("\nPerformance testing start...");
					boolean running= true;
					while(running) {
						long begin= System.currentTimeMillis();
						try {
							sleep(10000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						running= false;
						int cur= 0;
						for(int i=0; i<max_threads; i++) {
							synchronized(lockers[i]) {
								int one= times[i];
								if(one >= 0) {
									cur+= one;
									times[i]= 0;
									running= true;
								}
							}
						}
						if(running){
							long duration= System.currentTimeMillis() - begin;
							// The rate uses the measured interval: 600000 operations over 10000 ms
							// prints 60000/s.
							System.out.println("process " + cur + " times in " + duration + "ms(" + (int)(cur * 1000.0 / duration) + "/s)");
						}
					}
					System.out.println("Performance testing end.\n");
				}
			};
			// The reporter starts before the workers; counters begin at 0 rather than -1, so its
			// first pass does not treat unstarted workers as finished.
			notice_thread.start();
			
			for(int i=0; i<max_threads; i++) {
				threads[i].start();
			}
		}
		
		// Only the probe connection is closed here; workers close their own, and this method
		// returns while they are still running.
		conn.close();
	}
	
	public static void main(String[] argv){  
        String host = "localhost";
        int port = 6200;
        String passwd= null;
        boolean is_usessl= false;
        int branch= 0;
        // Options match case-insensitively and unmatched arguments are skipped, so any mode word
        // other than performance or pipeline leaves branch 0 and runs the functional test; if both
        // appear, the later one wins.
        for (int i = 0; i < argv.length; ++i)  {  
            if (  "-h".equalsIgnoreCase(argv[i]) || "--host".equalsIgnoreCase(argv[i]))  {  
                if (i + 1 < argv.length)  {  
                    host = argv[++i];  
                }else  {  
                    System.out.println("invalid parameter -h");  
                    Usage();  
                }  
            }else if ("-p".equalsIgnoreCase(argv[i]) || "--port".equalsIgnoreCase(argv[i]))  {  
            	try {
            		// A missing value makes argv[++i] throw ArrayIndexOutOfBoundsException, which
            		// this catch turns into a usage exit, as it does for a non-numeric port.
            		port = Integer.parseInt(argv[++i]);
            	}catch(Exception e){
            		System.out.println("invalid parameter -p: " + e.getMessage());
                    Usage();
            	}
            }else if ("-a".equalsIgnoreCase(argv[i]))  {  
            	if(i + 1 < argv.length) {
            		passwd= argv[++i];
            	}else {
            		System.out.println("invalid parameter -a");
                    Usage();
            	}
            }else if ("-s".equalsIgnoreCase(argv[i]) || "--secure".equalsIgnoreCase(argv[i]))  {  
            	is_usessl= true;
            }else if ("performance".equalsIgnoreCase(argv[i]))  {  
            	branch= 1;
            }else if ("pipeline".equalsIgnoreCase(argv[i]))  {  
            	branch= 2;
            }  
        }   
        
        System.out.println("Try to connect '" + host + ":" + port + "'");
        // The second argument is true only when -a supplied a password, so authentication is
        // requested exactly when a password exists.
        Client client= new Client(is_usessl, (passwd != null), passwd, new InetSocketAddress(host, port));

        switch(branch) {
        case 1:performance(client);break;
        // Pipeline mode is the performance routine with 20 keys per batch.
        case 2:performance(client, 20);break;
        default:functional(client);break;
        }        
	}	
}
