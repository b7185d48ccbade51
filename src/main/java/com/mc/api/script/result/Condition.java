/*
 * Declares a marker interface and two JAXB-mapped nested classes for writing conditions as XML.
 * ValueCondition is a read-only collection of name/actual/expected triples that marshals as a
 * Condition root element.
 */
package com.mc.api.script.result;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

public interface Condition {
  /**
   * With field access, name is written as an attribute while actual and expected become child
   * elements.
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  static class Value {
    @XmlAttribute
    protected String name;
    protected String actual;
    protected String expected;
    /**
     * JAXB needs this no-argument constructor to create instances when it unmarshals.
     */
    Value() {}
    public Value(String name, String actual,  String expected) {
      this.name =name;
      this.actual = actual;
      this.expected = expected;
    } 
  }

  @XmlRootElement(name = "Condition")
  static class ValueCondition extends AbstractCollection<Value> implements Condition {
    /**
     * Each entry is marshalled as its own repeated element named after the field.
     */
    @XmlElements( { @XmlElement }) 
    protected Collection<Value> variable = new ArrayList<Value>();
    /**
     * AbstractCollection.add is not overridden, so entries can only be added through this method.
     */
    public void addValues(String name, String actual,  String expected) {
      variable.add(new Value(name, actual, expected));
    }
    public Iterator<Value> iterator() {
      return variable.iterator();
    }
    public int size() {
      return variable.size();
    }
  }

}
