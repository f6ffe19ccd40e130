package solnotra.zpe.core;

import solnotra.types.ZPEPair;

import java.io.Serializable;

/**
 * YASS Compiled Executable.<br><br>
 * This is an executable representation of a program.
 */
class YASSCompiledExecutable implements Serializable
{

    /**
     * Deserialisation skips this constructor, so compiler_version is read from the stream and
     * reports the compiler that wrote the executable.
     */
    public YASSCompiledExecutable()
    {
        compiler_version = "1.8.2.0";
    }

    /**
     * Keep this value fixed so that executables already written can still be read.
     */
    private static final long serialVersionUID = 9029406009755142869L;
    public boolean experimental = false;
    private String compiler_version = "";

    ZPEPair[] functions;
    ZPEPair[] variables;
    ZPEPair[] structures;


    /**
     * The name of the package
     */
    String name = "";

    /**
     * The passcode required for this executable (if set)
     */
    String passcode = "";

    public String GetCompilerVersion()
    {
        return compiler_version;
    }
}
