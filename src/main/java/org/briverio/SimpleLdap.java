/*
 * Runs LDAP searches over JNDI against a directory whose base DN is fixed per instance, printing
 * every attribute of each match and returning the matches as nested vectors. The constructor
 * builds a shared environment table and shared search controls. authenticate adds bind credentials
 * to that table, so it must be called before show or search, because each of those opens a fresh
 * context from it. search scans the whole subtree under the base, while show first lists the
 * base's direct children and then searches one level under each one that has an ou value. Both
 * sort entries with CnAttributeComparator before converting them.
 */
package org.briverio;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;

public class SimpleLdap
{
   // osc support 
   private static final String  OssHost="directory-one.example";
   private static final String  OssOrg="o=osc";
   private static final String  OssPort="389";
   
   private static final String  AtosHost="directory-two.example";
   private static final String  AtosOrg="dc=corp,dc=example";
   private static final String  AtosPort="389";
 
   /**
    * Search controls shared by show and search; each of them sets the scope before use, since
    * search leaves it at subtree scope.
    */
   private SearchControls       _ctls;
   private String               _domain;
   /**
    * Environment passed to every new context; it holds the provider URL and, after authenticate,
    * the simple-bind principal and password.
    */
   private Hashtable            _env;
   private String               _port;
   private String               _server;
   private String               _type;

   public static void main(String[] argv)
   {
      String  host;
      String  filter;

      if (argv.length < 2)
      {
         System.err.println("Usage : java SimpleLdap ldap filter");
         System.exit(1);
      }

      host=argv[0];
      filter=argv[1];

      // Only the two fixed names are accepted, and anything else exits with status 1; authenticate
      // is not called here, so no bind credentials are supplied.
      if (host.equals("osc"))
         new SimpleLdap(OssHost,OssPort,OssOrg).search(filter);
      else if (host.equals("atos"))
         new SimpleLdap(AtosHost,AtosPort,AtosOrg).search(filter);
      else
      {
         System.err.println("ERROR : unknow host "+host);
         System.exit(1);
      }     
   }
   
   public SimpleLdap(String server,
                     String port,
                     String domain)
   {
      _server  = new String(server);
      _port    = new String(port);
      _domain  = new String(domain);
      _env     = new Hashtable();
      _ctls    = new SearchControls();

      // The one-level scope set here is only a starting value, because show and search both
      // overwrite it.
      _ctls.setReturningObjFlag(true);
      _ctls.setDerefLinkFlag(false);
      _ctls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
      _env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
      // The domain becomes the base DN of the URL, so names given to ctx.search are relative to it
      // and an empty name means the base entry itself.
      _env.put(Context.PROVIDER_URL, "ldap://"+_server+":"+_port+"/"+_domain);

      System.out.println("DEB jndi ldap://"+_server+":"+_port+"/"+_domain);
   }
   
   
   public void authenticate(String user,
                            String pwd)
   {
      System.out.println("DEB jndi java.naming.security.principal , cn="+user+","+_domain);

      // The user is inserted without escaping; for example user "abc" with domain "o=osc" gives
      // the principal "cn=abc,o=osc".
      _env.put(Context.SECURITY_AUTHENTICATION, "simple");
      _env.put(Context.SECURITY_PRINCIPAL,      "cn="+user+","+_domain);
      _env.put(Context.SECURITY_CREDENTIALS,    pwd);
   }
   
   private Vector getAttributes(Attributes attrs) throws NamingException
   {
      Vector           elements;
      NamingEnumeration liste;   
      Attribute        attr;
      
      elements = new Vector();   
      liste    = attrs.getAll();
      
      // Each non-null attribute is printed and kept, so the result is a Vector of Attribute in
      // enumeration order.
      while (liste.hasMore())
      {   
         attr=(Attribute)liste.next();
         if (attr != null)
         {
            System.out.println(attr.toString());
            elements.add(attr);
         }
      }      
      return elements;
   }
   
   /**
    * Two-pass search: it finds the base's direct children, then runs the caller's filter one level
    * below each child's ou value.
    */
   public Vector show(String filter)
   {
      LdapContext            ctx;
      Vector                 resultat,elements;
      SearchControls         ctls;
      NamingEnumeration      answer,answer2;
      SearchResult           sr;
      Attributes             attrs;
      Attribute              ou;

      resultat= new Vector();
      elements= new Vector();
      
      try
      {  
         ctx  = new InitialLdapContext(_env,null);
         ctls = new SearchControls();
                                  
         // The local controls limit the first pass to direct children and return only ou; _ctls is
         // reset to one level because an earlier search call leaves it at subtree scope.
         ctls.setSearchScope(ctls.ONELEVEL_SCOPE);
         _ctls.setSearchScope(_ctls.ONELEVEL_SCOPE);

         
         String[] Fields= {"ou"};
         ctls.setReturningAttributes(Fields);
         
         // objectClass=* matches every entry, so every direct child of the base is listed.
         answer = ctx.search("", "objectClass=*", ctls);
         
         while (answer.hasMore())
         {   
            sr=(SearchResult)answer.next();      
            attrs=sr.getAttributes();
            
            ou=attrs.get("ou");
            if (ou != null)
            {
               // The name is relative to the base DN in the provider URL, so each entry found
               // above is searched under "ou=<value>", the value escaped, with the caller's filter.
               // Only the first value of a multi-valued ou is used.
               answer2 = ctx.search("ou="+Rdn.escapeValue(ou.get()),
                                 filter, _ctls);
               while (answer2.hasMore() == true)
               {   
                  sr=(SearchResult)answer2.next();      
                  resultat.add(sr.getAttributes());
               }
            }
         }
         ctx.close();
         
         // Sorting starts only after the context is closed; each sorted entry then becomes a
         // Vector of its attributes, giving a Vector of Vectors.
         Collections.sort(resultat,new CnAttributeComparator());  

         for (int i=0 ; i < resultat.size() ; i++)      
         {
            attrs=(Attributes) resultat.elementAt(i);
            elements.add(getAttributes(attrs));
         }         
      }
      catch (NamingException e)
      {
          // On a naming error the message is printed and elements is returned as filled so far,
          // which is empty if the failure came before the conversion loop.
          System.err.println("ERR "+e.toString());
      }

      return elements;
   }

   /**
    * Returns one Vector of attributes per match anywhere under the base, sorted; the filter string
    * is passed to the server unchanged.
    */
   public Vector search(String filter)
   {
      LdapContext            ctx;
      NamingEnumeration      answer;
      SearchResult           sr;
      Vector                 resultat,elements;
      Attributes             attrs;

      resultat= new Vector();
      elements= new Vector();
      
      try
      {  
         ctx  = new InitialLdapContext(_env,null);  

         // Subtree scope covers the base and everything below it, and this setting stays on the
         // shared _ctls for later calls.
         _ctls.setSearchScope(_ctls.SUBTREE_SCOPE);

         answer = ctx.search("", filter, _ctls);

         while (answer.hasMore() == true)
         {   
            sr=(SearchResult)answer.next();      
            resultat.add(sr.getAttributes());
         }
         ctx.close();

         Collections.sort(resultat,new CnAttributeComparator()); 
         
         for (int i=0 ; i < resultat.size() ; i++)      
         {
            attrs=(Attributes) resultat.elementAt(i);
            elements.add(getAttributes(attrs));
         }        
      }
      catch (NamingException e)
      {
          System.err.println("ERR "+e.toString());
      }


      return elements;
   }
}
