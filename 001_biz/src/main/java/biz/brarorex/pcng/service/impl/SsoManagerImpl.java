/*
 * Spring service that reads, lists, saves and deletes Sso records by passing each call to SsoDAO.
 * The class-level @Transactional makes each public call run in a transaction. Deleting an Sso also
 * writes an information entry to the application log. Both dependencies come in through the
 * constructor.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Sso;
import biz.brarorex.pcng.persistence.SsoDAO;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.SsoManager;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("ssoManager")
@Transactional
public class SsoManagerImpl implements SsoManager
{

  // Class Fields ---------------------------------------------------------------------------------------------------

  private static final Logger logger = LoggerFactory.getLogger(SsoManagerImpl.class);

  private final SsoDAO ssoDao;
  private final ApplicationLogManager applicationLogManager;

  // Constructors ---------------------------------------------------------------------------------------------------

  @Autowired
  public SsoManagerImpl(SsoDAO ssoDao, ApplicationLogManager applicationLogManager)
  {
    this.ssoDao = ssoDao;
    this.applicationLogManager = applicationLogManager;
  }

  // Methods --------------------------------------------------------------------------------------------------------
  @Override
  @Nullable
  public Sso getSsoByName(String name)
  {
    // May return null when no Sso has this name.
    return ssoDao.getSsoByName(name);
  }

  @Override
  @Nullable
  public Sso getSsoById(long id)
  {
    return ssoDao.findById(id);
  }

  @Override
  public List<Sso> findAll(boolean enabledOnly)
  {
    // enabledOnly is passed to the DAO unchanged to choose between enabled records and all
    // records.
    return ssoDao.listSsos(enabledOnly);
  }

  @Override
  public void saveSso(Sso sso) {ssoDao.save(sso);}

  @Override
  public void deleteSso(Sso sso)
  {
    logger.debug("Deleting SSO {}, name \"{}\", type {}", sso.getId(), sso.getName(), sso.getType());
    // The audit entry is written before the delete, using the id, name and type name. The Sso
    // therefore needs a non-null type, or getName on it fails before anything is deleted.
    applicationLogManager.log(getClass(), ApplicationLogLevelEnum.INFORMATION, "SsoManagerImpl.deleted-sso", String.valueOf(sso.getId()), sso.getName(), sso.getType().getName());
    ssoDao.delete(sso);
  }
}
