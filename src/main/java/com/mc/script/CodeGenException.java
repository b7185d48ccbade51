package com.mc.script;

/**
 * <p>
 * This exception is thrown during the code generation process when an error
 * occurs. Since it's likely the client wants to display the error to the user,
 * it keeps track of the error string as well.
 * </p>
 * 
 */
@SuppressWarnings("serial")
public class CodeGenException extends RuntimeException {

  /**
   * The error output as captured from the underlying tool.
   */
  private String m_errOutput = null;

  /**
   * Initializes a new instance of the <code>CodeGenException</code> class.
   * 
   * @param reason
   *          The reason for the exception.
   * @param errOutput
   *          The error output captured from the underlying tool.
   */
  public CodeGenException(String reason, String errOutput) {
    super(reason);
    // The tool output is kept apart from the message so callers can show it; it is stored exactly
    // as passed, including null.
    m_errOutput = errOutput;
  }

  /**
   * This method returns the error output captured from the underlying tool.
   * 
   * @return The error output captured from the underlying tool.
   */
  public String getErrOutput() {
    return m_errOutput;
  }
}
