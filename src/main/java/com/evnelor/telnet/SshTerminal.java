package com.evnelor.telnet;

import com.c.a.ak;
import com.c.a.an;
import com.c.a.b;
import com.c.a.bq;
import com.evnelor.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * SSH connection.
 */
public class SshTerminal extends ClientConnection
{
  bq session;

  b channel;

  InputStream is;

  OutputStream os;

  @Override
  public OutputStream getOutputStream()
  {
    return os;
  }

  @Override
  public InputStream getInputStream()
  {
    return is;
  }

  @Override
  public void open(String host, int port) throws IOException
  {
    super.open(host, port);
    try
    {
      ak jsch = new ak();
      session = jsch.a("bbs", host, 22);
      Properties cfg = new Properties();
      cfg.put("StrictHostKeyChecking", "no");
      session.a(cfg);
      session.a();
      channel = session.a("shell");
      channel.c();
      is = channel.e();
      os = channel.f();
    }
    catch( an e )
    {
      Logger.error(this.toString(), e.getMessage(), e);
      throw new IOException(e);
    }
  }

  @Override
  public void disconnect()
  {
    super.disconnect();
    if( channel != null )
    {
      channel.j();
      channel = null;
    }
    if( session != null )
    {
      session.b();
      session = null;
    }
  }

}
