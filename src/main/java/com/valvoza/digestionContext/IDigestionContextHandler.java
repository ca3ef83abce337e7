package com.valvoza.digestionContext;

/**
 * Inside a digestion context we might be interested in several operations after the digestion.
 * For example, we might want to iterate over all mime headers and perform a match algorithm to understand which part is new and which is history so we can strip out of html body
 */
public interface IDigestionContextHandler {


    /**
     * The final method which will be called only once when the context is finished.

     * @param digestionContextConfiguration
     */
    public void finishDigestion(DigestionContextConfiguration digestionContextConfiguration);

    /**
     * Add an object for future processing. Depending on the handler implementation, the object should implement a certain interface or simply a marker if no context is needed
     * @param object
     */
    public void markObjectForPostProcessing(Object object);

    /**
     * Something went wrong in the digestion process. This handler shall release its context and nothing is expected from it.
     */
    public void cancelDigestion();

    /**
     * Return the name of the handler
     * @return
     */
        public String getName();

}
