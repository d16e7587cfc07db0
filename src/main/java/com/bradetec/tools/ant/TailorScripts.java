/*
 * Rewrites scripts in place from a property file: execute checks the attributes, loads the
 * property file through getProperties and then passes the single file and every file the inherited
 * include/exclude patterns select under dir to processFile. processFile writes each line into a
 * sibling ".temp" file, replacing the value of any name=value line whose name is a loaded
 * property, then swaps the temp file in for the original, with an optional ".bak" copy. The
 * property map and the isWindows flag are fields set by execute, so processFile only works after
 * execute has filled them.
 */
package com.bradetec.tools.ant;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.util.FileUtils;

/*
 * Rewrites name=value lines of scripts (.bat, .sh, .ini and antRun) with the
 * values found for those names in a property file.
 */
public class TailorScripts extends org.apache.tools.ant.taskdefs.MatchingTask
{

    public TailorScripts()
    {
        src = null;
        dir = null;
        keepBackup = false;
        prefix = null;
        propertyFile = null;
        properties = null;
        preserveLastModified = true;
        setLastModified = null;
        isWindows = false;
    }

    /**
     * The file and dir attributes may both be given; the single file is then processed before the
     * directory's files.
     */
    public void execute()
        throws BuildException
    {
        if(src == null && dir == null)
        {
            throw new BuildException("Either the file or the dir attribute must be specified", location);
        }
        if(propertyFile == null)
        {
            throw new BuildException("The propertyFile attribute is required.");
        }
        if(propertyFile != null && !propertyFile.exists())
        {
            throw new BuildException("Property file " + propertyFile.getPath() + " does not exist.", location);
        }
        if(propertyFile != null)
        {
            properties = getProperties(propertyFile);
        }
        String osName = System.getProperty("os.name");
        // The host OS, not the script type, decides whether "set " is stripped from .bat names and
        // whether backslashes become slashes in shell values.
        isWindows = osName.startsWith("Windows");
        if(src != null)
        {
            processFile(src);
        }
        if(dir != null)
        {
            // Paths returned by the scanner are relative to dir, so each is joined back onto dir
            // before processing.
            DirectoryScanner directoryscanner = super.getDirectoryScanner(dir);
            String includedFiles[] = directoryscanner.getIncludedFiles();
            for(int i = 0; i < includedFiles.length; i++)
            {
                processFile(new File(dir, includedFiles[i]));
            }

            return;
        } else
        {
            return;
        }
    }

    public Properties getProperties(File file)
        throws BuildException
    {
        Properties loadedProperties = new Properties();
        BufferedReader bufferedreader = null;
        String line = null;
        int lineNumber = 0;
        try
        {
            // Lines starting with '#' are skipped, and so is any line with no text after an '=',
            // so only lines with both a name and a value become properties.
            for(bufferedreader = new BufferedReader(new FileReader(file)); (line = bufferedreader.readLine()) != null;)
            {
                lineNumber++;
                if(line.startsWith("#"))
                {
                    continue;
                }
                // StringTokenizer drops empty tokens and leading delimiters, so "a==b" yields key
                // "a" and value "b", and "=x" yields only the key "x" and is skipped. The key is
                // not trimmed, so "KEY =v" is stored under "KEY ".
                StringTokenizer tokenizer = new StringTokenizer(line, "=");
                String key = "";
                String value = "";
                if(tokenizer.hasMoreTokens())
                {
                    key = tokenizer.nextToken();
                    if(tokenizer.hasMoreTokens())
                    {
                        value = tokenizer.nextToken();
                        // Further '=' characters belong to the value
                        for(; tokenizer.hasMoreTokens(); value = value + "=" + tokenizer.nextToken());
                        loadedProperties.put(key, value);
                    }
                }
            }

            bufferedreader.close();
        }
        catch(FileNotFoundException filenotfoundexception)
        {
            throw new BuildException("Property file (" + file.getPath() + ") not found.");
        }
        catch(IOException ioexception)
        {
            throw new BuildException("Property file (" + file.getPath() + ") cannot be loaded.");
        }
        finally
        {
            FileUtils.close(bufferedreader);
        }
        return loadedProperties;
    }

    private void processFile(File file)
        throws BuildException
    {
        int replaced = 0;
        if(!file.exists())
        {
            throw new BuildException("TailorScripts: source file " + file.getPath() + " doesn't exist", location);
        }
        log("Processing file " + file.getPath(), Project.MSG_VERBOSE);
        // A ".temp" file left from an earlier run stops processing, so no existing file is
        // overwritten; the IOException handler deletes the temp file for the same reason.
        File tempFile = new File(file.getPath() + ".temp");
        File backupFile = new File(file.getPath() + ".bak");
        if(tempFile.exists())
        {
            throw new BuildException("TailorScripts: temporary file " + tempFile.getPath() + " already exists", location);
        }
        // Only the extension decides the type here; a file without a known extension, such as
        // antRun, is typed by its first line below.
        int fileType = UNKNOWN;
        if(file.getPath().endsWith(".bat"))
        {
            fileType = WINDOWS_BAT;
        } else
        if(file.getPath().endsWith(".ini"))
        {
            fileType = INI;
        } else
        if(file.getPath().endsWith(".sh"))
        {
            fileType = UNIX_SHELL;
        }
        BufferedReader bufferedreader = null;
        BufferedWriter bufferedwriter = null;
        try
        {
            bufferedreader = new BufferedReader(new FileReader(file));
            bufferedwriter = new BufferedWriter(new FileWriter(tempFile));
            String line = null;
            StringTokenizer tokenizer = null;
            int lineCount = 0;
            while((line = bufferedreader.readLine()) != null) 
            {
                lineCount++;
                if(lineCount == 1)
                {
                    // For an untyped file the loop breaks after reading the first line, nothing is
                    // written, and the empty temp file is deleted because neither replacement nor
                    // a known type holds.
                    if(fileType == UNKNOWN && line.startsWith("#!/bin/sh"))
                    {
                        fileType = UNIX_SHELL;
                    }
                    if(fileType == UNKNOWN)
                    {
                        break;
                    }
                    setPrefix(fileType);
                }
                // Only the text before the first '=' counts as the name, and on a match the whole
                // rest of the line is rewritten. For example, on Windows with JAVA_HOME=C:\jdk,
                // the .bat line "set JAVA_HOME=C:\old" strips to "JAVA_HOME" and becomes "set
                // JAVA_HOME=C:\jdk".
                tokenizer = new StringTokenizer(line, "=");
                if(tokenizer.hasMoreTokens())
                {
                    String key = tokenizer.nextToken();
                    String strippedKey = key;
                    if(isWindows && fileType == WINDOWS_BAT)
                    {
                        strippedKey = removePrefix(strippedKey, "set ");
                    }
                    // A leading ';' is stripped too, so a commented-out INI entry such as
                    // ";port=80" is still matched as "port".
                    String propertyName = removePrefix(strippedKey, ";");
                    log("Attempting a match on: " + propertyName, Project.MSG_DEBUG);
                    String replacement = properties.getProperty(propertyName);
                    if(replacement != null)
                    {
                        // Backslashes become forward slashes, so a value such as C:\jdk becomes
                        // "C:/jdk" after the quoting below.
                        if(isWindows && fileType == UNIX_SHELL)
                        {
                            replacement = replacement.replace('\\', '/');
                        }
                        if(fileType == UNIX_SHELL)
                        {
                            replacement = "\"" + replacement + "\"";
                        }
                        // A commented-out entry becomes active again
                        if(key.startsWith(";") && !replacement.startsWith(";"))
                        {
                            // The written key becomes the stripped name, which also drops any "set
                            // " removed above.
                            key = removePrefix(propertyName, ";");
                        }
                        log("Replacing " + key + " --> " + replacement, Project.MSG_VERBOSE);
                        bufferedwriter.write(key + "=" + replacement);
                        replaced = 1;
                    } else
                    {
                        bufferedwriter.write(line);
                    }
                } else
                {
                    // Lines that are empty or hold only '=' characters give no token and are
                    // copied as they are.
                    bufferedwriter.write(line);
                }
                bufferedwriter.newLine();
            }
            // Both streams are closed before any rename or delete, so the temp file is fully
            // flushed and no open handle holds either file.
            bufferedwriter.close();
            bufferedreader.close();
            // A tailored antRun is always swapped in, even with no matches, so that it also gets
            // the chmod below. Otherwise the temp file is dropped and the original stays untouched.
            if(replaced != 0 || fileType != UNKNOWN && file.getPath().endsWith("antRun"))
            {
                // preserveLastModified is applied only when a backup is kept: the new content
                // receives the original file's modification time before the original is renamed to
                // ".bak".
                if(keepBackup)
                {
                    if(preserveLastModified)
                    {
                        setFileLastModified(tempFile, file.lastModified());
                    }
                    if(backupFile.exists())
                    {
                        // Any older ".bak" is removed first so that the rename of the original has
                        // a free target.
                        backupFile.delete();
                    }
                    file.renameTo(backupFile);
                } else
                {
                    file.delete();
                }
                if(!tempFile.renameTo(file))
                {
                    throw new BuildException("TailorScripts: cannot replace " + file.getPath() + " with " + tempFile.getPath(), location);
                }
                // On non-Windows hosts the rewritten antRun is made executable; the task waits for
                // chmod to finish, and any failure of the command is ignored.
                if(!isWindows && file.getPath().endsWith("antRun"))
                {
                    try
                    {
                        String command[] = {
                            "chmod", "ugo+x", file.getPath()
                        };
                        Runtime.getRuntime().exec(command).waitFor();
                        return;
                    }
                    catch(Exception exception) { }
                }
            } else
            {
                tempFile.delete();
                return;
            }
        }
        catch(IOException ioexception)
        {
            FileUtils.close(bufferedwriter);
            tempFile.delete();
            ioexception.printStackTrace();
            throw new BuildException(ioexception, location);
        }
        finally
        {
            FileUtils.close(bufferedreader);
            FileUtils.close(bufferedwriter);
        }
        return;
    }

    /**
     * The result is trimmed whether or not the prefix was found, and a null or empty prefix only
     * trims, so "  x " becomes "x".
     */
    private String removePrefix(String s, String prefixToRemove)
    {
        if(prefixToRemove != null && !"".equals(prefixToRemove) && s.startsWith(prefixToRemove))
        {
            return s.substring(prefixToRemove.length()).trim();
        } else
        {
            return s.trim();
        }
    }

    public void setDir(File file)
    {
        dir = file;
    }

    public void setFile(File file)
    {
        src = file;
    }

    /**
     * A negative time is replaced by the current time, so passing -1 stamps the file as modified
     * now.
     */
    void setFileLastModified(File file, long l)
        throws BuildException
    {
        if(System.getProperty("java.version").startsWith("1.1."))
        {
            log("Cannot change the modification time of " + file + " in JDK 1.1", Project.MSG_WARN);
            return;
        }
        // The reflective Method lookup is done once and cached; the second null check inside the
        // lock keeps threads that waited on the shared static lock from looking it up again.
        if(setLastModified == null)
        {
            synchronized(lockReflection)
            {
                if(setLastModified == null)
                {
                    try
                    {
                        setLastModified = File.class.getMethod("setLastModified", new Class[] {
                            Long.TYPE
                        });
                    }
                    catch(NoSuchMethodException nosuchmethodexception)
                    {
                        throw new BuildException("File.setlastModified not in JDK > 1.1?", nosuchmethodexception);
                    }
                }
            }
        }
        Long args[] = new Long[1];
        if(l < 0L)
        {
            args[0] = new Long(System.currentTimeMillis());
        } else
        {
            args[0] = new Long(l);
        }
        try
        {
            log("Setting modification time for " + file, Project.MSG_VERBOSE);
            setLastModified.invoke(file, args);
        }
        catch(InvocationTargetException invocationtargetexception)
        {
            // The cause thrown by File.setLastModified itself is reported rather than the
            // reflection wrapper.
            Throwable targetException = invocationtargetexception.getTargetException();
            throw new BuildException("Exception setting the modification time of " + file, targetException);
        }
        catch(Throwable throwable)
        {
            throw new BuildException("Exception setting the modification time of " + file, throwable);
        }
    }

    public void setKeepBackup(boolean flag)
    {
        keepBackup = flag;
    }

    /**
     * Maps a file type to the comment marker used by that kind of script, with UNKNOWN falling to
     * the default empty string.
     */
    private void setPrefix(int fileType)
    {
        switch(fileType)
        {
        default:
            prefix = "";
            break;

        case WINDOWS_BAT:
            prefix = "rem ";
            break;

        case UNIX_SHELL:
            prefix = "# ";
            break;

        case INI:
            prefix = "; ";
            break;
        }
    }

    /**
     * Setter for a prefix attribute; processFile replaces this value through setPrefix(int) when
     * it reads the first line of each file.
     */
    public void setPrefix(String s)
    {
        prefix = s;
    }

    /**
     * Ant's Project.toBoolean treats "true", "on" and "yes" as true, ignoring case, and any other
     * text as false.
     */
    public void setPreserveLastModified(String s)
    {
        preserveLastModified = Project.toBoolean(s);
    }

    public void setPropertyFile(String s)
    {
        // A relative path is resolved against the project's base directory, not the working
        // directory.
        propertyFile = project.resolveFile(s);
    }

    private File src;
    private File dir;
    private boolean keepBackup;
    private String prefix;
    private File propertyFile;
    private Properties properties;
    private boolean preserveLastModified;
    /**
     * Filled on first use by setFileLastModified and reused for every later file this task
     * instance processes.
     */
    private Method setLastModified;
    private static Object lockReflection = new Object();
    /**
     * The kinds of file processFile tailors, as setPrefix(int) takes them.
     */
    private static final int UNKNOWN = 0;
    private static final int WINDOWS_BAT = 1;
    private static final int UNIX_SHELL = 2;
    private static final int INI = 3;
    /**
     * Set by each call to execute before any file is processed.
     */
    private boolean isWindows;

}
