/*
 * Turns a setup string into two boolean flags, held in one eagerly created shared instance. Both
 * getters return false until parseParameter runs, and each call overwrites the earlier result.
 */
package com.nokia.mid.appl.intro.util;

/**
 * Singleton holding the feature flags parsed from the setup parameter.
 */
public final class FeatureSetup
{

    private static FeatureSetup instance = new FeatureSetup();

    private boolean wimbledon;

    private boolean venus;

    private FeatureSetup()
    {
    }

    public static FeatureSetup getInstance()
    {
        return instance;
    }

    public void parseParameter(String parameter)
    {
        System.out.println("FeatureSetup parameter: >" + parameter + "<");
        // A null parameter is treated as empty, which leaves both flags false.
        if (parameter == null)
        {
            parameter = "";
        }

        // Matching is case-sensitive and looks for the word anywhere in the string, so
        // "venus,wimbledon" sets both flags.
        int wimbledonIndex = parameter.indexOf("wimbledon");
        int venusIndex = parameter.indexOf("venus");

        this.wimbledon = wimbledonIndex >= 0;
        this.venus = venusIndex >= 0;

        System.out.println("  isWimbledon   : " + this.wimbledon);
        System.out.println("  isVenus       : " + this.venus);
    }

    public boolean isWimbledon()
    {
        return this.wimbledon;
    }

    public boolean isVenus()
    {
        return this.venus;
    }
}
