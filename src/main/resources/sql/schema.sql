-- Schema of the message store for MariaDB (loaded by scripts/db.sh, safe to load again).
-- Identifiers, references, names and property values use utf8mb4_nopad_bin: comparison and
-- ORDER BY follow the code points (the order of Java String.compareTo for the generated ASCII
-- references) and trailing spaces count, as in String.equals.

-- Message metadata (DatabaseContentProvider, DurableMessageProperties, MessageLockManager).
-- MES_LEASE_TIME: the message is kept at least until then (set to the creation date, moved on by
-- the lease update), MES_TOUCH_TIME: set once by the touch of unused messages.
CREATE TABLE IF NOT EXISTS ORC_MESSAGE (
    MES_MESSAGE_ID     VARCHAR(255)  NOT NULL,
    MES_MESSAGE_TYPE   VARCHAR(1024) NOT NULL,
    MES_CREATION_DATE  DATETIME(3)   NOT NULL,
    MES_CLASS_NAME     VARCHAR(512)  NULL,
    MES_LEASE_TIME     DATETIME(3)   NULL,
    MES_TOUCH_TIME     DATETIME(3)   NULL,
    PRIMARY KEY (MES_MESSAGE_ID),
    KEY ORC_MESSAGE_LEASE (MES_LEASE_TIME)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_nopad_bin;

-- Message properties (DurableMessageProperties, values are cut to 1023 characters by the code).
CREATE TABLE IF NOT EXISTS ORC_MESSAGE_PROPERTY (
    MPR_MESSAGE_ID  VARCHAR(255)  NOT NULL,
    MPR_KEY         VARCHAR(255)  NOT NULL,
    MPR_VALUE       VARCHAR(1023) NULL,
    PRIMARY KEY (MPR_MESSAGE_ID, MPR_KEY)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_nopad_bin;

-- Message content as one blob per message (the Std, JDBC 3.0, file-backed, DB2, Informix and
-- Oracle content writers, the Std and Oracle content readers).
CREATE TABLE IF NOT EXISTS ORC_MESSAGE_DATA (
    MDA_MESSAGE_ID  VARCHAR(255) NOT NULL,
    MDA_DATA        LONGBLOB     NULL,
    PRIMARY KEY (MDA_MESSAGE_ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_nopad_bin;

-- Mass-data pages (pagev2.DatabasePageManager): gzip of one page, keyed by message, page id, type.
CREATE TABLE IF NOT EXISTS ORC_MESSAGE_PAGE (
    MPG_MESSAGE_ID  VARCHAR(255) NOT NULL,
    MPG_PAGE_ID     INT          NOT NULL,
    MPG_PAGE_TYPE   INT          NOT NULL,
    MPG_DATA        LONGBLOB     NOT NULL,
    PRIMARY KEY (MPG_MESSAGE_ID, MPG_PAGE_TYPE, MPG_PAGE_ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_nopad_bin;

-- Permanent message lists (PermanentMessageListFactory, PermanentMessageList).
-- MLI_MODE: 0 scenario, 1 system, 2 anonymous. MLI_LOCK_TIME is written by the list lock.
CREATE TABLE IF NOT EXISTS ORC_MESSAGE_LIST (
    MLI_ID             BIGINT       NOT NULL,
    MLI_NAME           VARCHAR(255) NOT NULL,
    MLI_NAMESPACE      VARCHAR(255) NOT NULL,
    MLI_MODE           INT          NOT NULL,
    MLI_CREATION_DATE  DATETIME(3)  NOT NULL,
    MLI_LEASE_TIME     DATETIME(3)  NULL,
    MLI_LOCK_TIME      DATETIME(6)  NULL,
    MLI_TOUCH_TIME     DATETIME(3)  NULL,
    PRIMARY KEY (MLI_ID),
    UNIQUE KEY ORC_MESSAGE_LIST_NAME (MLI_NAME, MLI_NAMESPACE, MLI_MODE),
    KEY ORC_MESSAGE_LIST_SCENARIO (MLI_NAMESPACE, MLI_MODE)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_nopad_bin;

-- Entries of a permanent list: the position of an entry is the rank of its reference.
CREATE TABLE IF NOT EXISTS ORC_MESSAGE_LIST_INDEX (
    MLX_LIST_ID     BIGINT       NOT NULL,
    MLX_REFERENCE   VARCHAR(100) NOT NULL,
    MLX_MESSAGE_ID  VARCHAR(255) NOT NULL,
    PRIMARY KEY (MLX_LIST_ID, MLX_REFERENCE),
    KEY ORC_MESSAGE_LIST_INDEX_MSG (MLX_MESSAGE_ID, MLX_LIST_ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_nopad_bin;

-- Properties of the entries of a permanent list (value may be NULL).
CREATE TABLE IF NOT EXISTS ORC_MESSAGE_LIST_PROPERTY (
    MLP_LIST_ID    BIGINT        NOT NULL,
    MLP_REFERENCE  VARCHAR(100)  NOT NULL,
    MLP_KEY        VARCHAR(255)  NOT NULL,
    MLP_VALUE      VARCHAR(4000) NULL,
    PRIMARY KEY (MLP_LIST_ID, MLP_REFERENCE, MLP_KEY),
    KEY ORC_MESSAGE_LIST_PROPERTY_VALUE (MLP_LIST_ID, MLP_KEY, MLP_VALUE(191))
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_nopad_bin;

-- Who holds a message (MRE_OBJECT_TYPE 0, MRE_MESSAGE_ID) or a list (1, MRE_MESSAGE_LIST_ID).
-- MRE_REF_TYPE: the kind of referrer (2 = process instance). Rows may repeat.
CREATE TABLE IF NOT EXISTS ORC_MESSAGE_REFERERS (
    MRE_ID               BIGINT       NOT NULL AUTO_INCREMENT,
    MRE_MESSAGE_ID       VARCHAR(255) NULL,
    MRE_OBJECT_TYPE      INT          NOT NULL,
    MRE_REFERRER_ID      VARCHAR(255) NOT NULL,
    MRE_REF_TYPE         INT          NOT NULL,
    MRE_MESSAGE_LIST_ID  BIGINT       NULL,
    MRE_FLAG             CHAR(1)      NOT NULL,
    PRIMARY KEY (MRE_ID),
    KEY ORC_MESSAGE_REFERERS_REFERRER (MRE_REFERRER_ID, MRE_REF_TYPE),
    KEY ORC_MESSAGE_REFERERS_MSG (MRE_MESSAGE_ID),
    KEY ORC_MESSAGE_REFERERS_LIST (MRE_MESSAGE_LIST_ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_nopad_bin;

-- Release and lease requests of a referrer. MRE_FLAG: A (lease asked) -> P (processed),
-- R (release asked) -> D (to delete). MRE_LEASE_TIME: lease length in milliseconds.
CREATE TABLE IF NOT EXISTS ORC_MESSAGE_REFERERS_UNLOCK (
    MRU_ID           BIGINT       NOT NULL AUTO_INCREMENT,
    MRE_REFERRER_ID  VARCHAR(255) NOT NULL,
    MRE_REF_TYPE     INT          NOT NULL,
    MRE_FLAG         CHAR(1)      NOT NULL,
    MRE_LEASE_TIME   BIGINT       NOT NULL,
    PRIMARY KEY (MRU_ID),
    KEY ORC_MESSAGE_REFERERS_UNLOCK_FLAG (MRE_FLAG, MRE_REF_TYPE),
    KEY ORC_MESSAGE_REFERERS_UNLOCK_REFERRER (MRE_REFERRER_ID, MRE_REF_TYPE)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_nopad_bin;
