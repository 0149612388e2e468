package com.calvovan.mod.collection4ouya;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class Shell {
    String cmdOut;
    FileWriter logFileWriter = null;
    
    Shell( String tag ){
    }
    Shell(){
    	
    }
    /**
     * Writes to logcat, and also to logFileWriter when it is set, flushing after every line.
     */
    public void Log( String m ){
    	android.util.Log.d( "Collection4Ouya", m );
    	if( logFileWriter != null ){
    		try {
    			logFileWriter.write( m + "\n" );
				logFileWriter.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    }
    
    public String SU( String cmd ) throws Exception{
    	String[] cmds = {cmd};
    	return SU ( cmds );
    }
    /**
     * Sends every command to a single su process, followed by exit. stderr goes into stdout, which
     * is read to its end before waiting for the process. Each line comes back newline-terminated.
     * Exceptions are logged and then rethrown.
     */
    public String SU( String[] cmds ) throws Exception{
        try {
        	Process proc = new ProcessBuilder("su").redirectErrorStream(true).start();
            DataOutputStream os = new DataOutputStream( proc.getOutputStream() );
    		for( String tmpCmd : cmds ) {
    			os.writeBytes( tmpCmd + "\n" );
    		}
            os.writeBytes( "exit\n" );
            os.flush();
            os.close();
            BufferedReader stdout = new BufferedReader(new InputStreamReader( proc.getInputStream() ) );
            String line;
            StringBuilder sb = new StringBuilder();
            while (( line=stdout.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }
            stdout.close();
            proc.waitFor();
            Log( "Shell.SU, " + sb.toString() );
    		return sb.toString();
    	} catch (Exception e) {
            Log( "Shell.SU, Exception, " + e.getMessage() );
            throw e;
    	}
    }
}
