/*
 * Holds the result of a parse: on success the parsed object with Ok true and an empty error
 * message, on failure a null object with Ok false and the error text.
 */
package com.raldedex.dl643.server;

public class ParserResponse<T> {

    private T object;
    private boolean Ok;
    private String errorMessage;

    public ParserResponse(T object)
    {
        this.object = object;
        this.Ok = true;
        // Success leaves the error message as an empty string rather than null.
        errorMessage = "";
    }

    public ParserResponse(String errorMessage)
    {
        this.object = null;
        this.Ok = false;
        this.errorMessage = errorMessage;
    }


    //region Propiedades

    public T getObject() {
        return object;
    }

    /**
     * Check this before using getObject, which is null whenever this is false.
     */
    public boolean isOk() {
        return Ok;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    //endregion


}
