/*
 * Stand-in for the Zendeno profiler's native agent library, which is not part of
 * this project. It holds only the call that AgentEnvironment makes: getPid0.
 */
#include <jni.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_com_zendeno_agent_AgentEnvironment_getPid0(JNIEnv *env, jclass cls)
{
    return (jint) getpid();
}
