// Stand-in for the monitoring agent's marker annotation on instrumented classes.
package com.maa.android.agent.instrumentation;

public @interface Instrumented {
}
