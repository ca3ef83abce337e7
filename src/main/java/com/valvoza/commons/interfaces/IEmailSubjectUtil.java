package com.valvoza.commons.interfaces;

import java.util.List;

/**
 * Comparison and display each have their own strip method and their own prefix list setter.
 */
public interface IEmailSubjectUtil {
    
    /**
     * @param subject
     *            A subject of an Email.
     * @return subject stripped from undesired prefixes.
     */
    public String stripSubjectForComparison(String subject);
    
    /**
     * @param subject
     * @return adjusts subject for display. This includes checking caps-lock state and setting upper case when necessary.
     */
    public String stripSubjectForDisplay(String subject);
    
    /**
     * Determine in it's possible that 1 subject's email is a reply/forward of second subject's email.
     * 
     * @param subject1 subject of email 1
     * @param subject2 subject of email 2
     * @return true if it's possible that only one exists between email1 and email2.
     */
    public boolean areCompatible(String subject1, String subject2);
    
    /**
     * Determine if subjects of two emails represent the same subject.
     * 
     * @param subject1 subject of email 1
     * @param subject2 subject of email 2
     * @return true if the subjects are equivalent.
     */
    public boolean areTheSame(String subject1, String subject2);
    
    /**
     * Setter rather than constructor input, so the prefix list can be replaced on a live instance.
     */
    public void setSubjectPrefixes(List<String> subjectPrefixes);
    
    public void setDisplayableSubjectPrefixes(List<String> displayablesubjectPrefixes);
}
