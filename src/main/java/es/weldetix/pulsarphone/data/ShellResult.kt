/*
 * Carries the outcome of a shell command as Gson reads it: success flag, exit code, both output
 * streams and an optional working directory.
 */
package es.weldetix.pulsarphone.data

import com.google.gson.annotations.SerializedName

/**
 * The JSON key exit_code maps to exitCode, and cwd stays null unless a caller supplies it.
 */
data class ShellResult(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("exit_code")
    val exitCode: Int,
    @SerializedName("stdout")
    val stdout: String,
    @SerializedName("stderr")
    val stderr: String,
    @SerializedName("cwd")
    val cwd: String? = null
)
