/*
 * Builds, once in the constructor, the text of a DCL command procedure with CRLF line endings. The
 * procedure prints a message and removes six TCP/IP configuration logical names from the process
 * table through a local subroutine. It then prints a closing message and exits.
 */
package galtevo;

public class OpenVMSTcpipConfig {
	
	private StringBuffer restoreTcpConfCommand = null;
	
	public OpenVMSTcpipConfig () {
		restoreTcpConfCommand = new StringBuffer();
		restoreTcpConfCommand.append("$ deass = \"\"\r\n");
		restoreTcpConfCommand.append("$!\r\n");
		restoreTcpConfCommand.append("$ write sys$output \"Restoring TCP Configuration\"\r\n");
		restoreTcpConfCommand.append("$!\r\n");
		restoreTcpConfCommand.append("$ call deass_process_logical \"tcpip$configuration\"\r\n");
		restoreTcpConfCommand.append("$ call deass_process_logical \"tcpip$network\"\r\n");
		restoreTcpConfCommand.append("$ call deass_process_logical \"tcpip$route\"\r\n");
		restoreTcpConfCommand.append("$ call deass_process_logical \"tcpip$host\"\r\n");
		restoreTcpConfCommand.append("$ call deass_process_logical \"tcpip$proxy\"\r\n");
		restoreTcpConfCommand.append("$ call deass_process_logical \"tcpip$service\"\r\n");
		restoreTcpConfCommand.append("$!\r\n");
		restoreTcpConfCommand.append("$ write sys$output \"Your TCP/IP environment is restored. Enjoy!\"\r\n");
		restoreTcpConfCommand.append("$ exit\r\n");
		// Ends the main sequence; the subroutine defined below is entered only through the call
		// lines above.
		restoreTcpConfCommand.append("$\r\n");
		restoreTcpConfCommand.append("$ ! Subroutine: P1 = logical name to be deassigned from PROCESS table\r\n");
		restoreTcpConfCommand.append("$ !\r\n");
		restoreTcpConfCommand.append("$ deass_process_logical: subroutine\r\n");
		// Deassigns only when f$trnlnm finds the name in the process table, so a name defined only
		// elsewhere, or not at all, is left alone.
		restoreTcpConfCommand.append("$ if f$trnlnm(\"''P1'\", \"lnm$process\") .nes. \"\" then deass 'P1'\r\n");
		// Returns an odd, success status to the caller regardless of whether anything was
		// deassigned.
		restoreTcpConfCommand.append("$ exit %x1\r\n");
		restoreTcpConfCommand.append("$ endsubroutine\r\n");
		restoreTcpConfCommand.append("$!\r\n");		
	}

	/**
	 * Returns the live buffer, so any append by a caller changes the script that later callers
	 * receive.
	 */
	public StringBuffer	getRestoreTcpConfCommand() {
		return restoreTcpConfCommand;
	}
}
