/*
 * Sets the app user model id (an I/O failure is only logged), takes the single-instance lock, then
 * runs the app and reports a failed start.
 */
package com.sytania;

import java.io.IOException;

public final class Main
{
    public static void main(String[] args)
    {
        try
        {
            WindowsNative.setAppUserModelId(AppConfig.getInstance().getAppId());
        }
        catch(IOException ex)
        {
            if(Log.isWarnEnabled())
                Log.warnWithCause("Identificativo del programma non impostato", ex);
        }
        // The lock is given the folder holding the installed executable and the PGN file taken
        // from the arguments; a false result ends main without starting the app.
        if(!StartupLocks.acquireInstance(
                AppPaths.resolveInstallFile(AppConfig.getInstance().getExecutableName()
                    ).getAbsoluteFile().getParentFile(), Startup.pgnFileFromArgs(args)))
            return;
        if(!MainApp.run(args))
            StartupErrors.showStartupFailure();
    }
}
