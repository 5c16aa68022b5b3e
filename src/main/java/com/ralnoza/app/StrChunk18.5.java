/*
 * Supplies one fixed block of French interface text as a string array. The text covers labels,
 * prompts, warnings and message fragments for units, stock, invoices, app updates, CSV import,
 * backups and loans. The only member is a private static builder, so the text can be reached only
 * from code inside this class. The class keeps no state, and calls can come in any order. No
 * formatting is applied here, and several entries are fragments that start with a bullet or end in
 * a colon and a space, so they read correctly only with a value placed after them.
 */
package com.ralnoza.app;

/**
 * The class is final and declares no constructor, so it cannot be extended and Java supplies an
 * implicit no-argument constructor with the class's package-level access. Because the builder is
 * static, no instance is ever needed to get the strings.
 */
final class StrChunk18 {

    /**
     * Builds a new array from an array creation expression on every call and caches nothing. A
     * caller that overwrites an element therefore changes only its own copy, and the next call
     * returns the original text again at the cost of a fresh allocation. Every element is a
     * non-null, non-empty literal, so a caller does not need to guard against null or blank
     * entries coming from here.
     */
    private static String[] makeF() {
        // Elements are identified by position, not by text. "Déverrouiller", "Catégorie",
        // "Supprimer" and "Prix de gros" each appear more than once as separate entries, so
        // deleting or inserting any literal shifts every later index by one. The blank lines
        // inside the initializer add no elements, because only comma-separated literals count
        // toward the length. Leading and trailing spaces in fragments such as " • Perte: " belong
        // to the text and must be kept. The {name}, {amount} and {company} tokens in the reminder
        // help text are meant to be typed by the user, so they must stay exactly as written.
        return new String[]{
        "Unités/Sacs", "Unités/sacs fabriqués", " unités • Coût de production: ",
        "Inconnu", "Déverrouiller", "Déverrouiller", "Déverrouillez d'abord avec le code d'accès",
        "Modifications non enregistrées", "Dépenses inhabituelles", "Jusqu'à cette date",
        "Mettre à jour le prix de vente à partir du taux de la facture", " • Unité d'utilisation: ",
        "Unité d'utilisation", "Unité d'utilisation: ",
        "Unité d'utilisation: dans quelle unité les quantités seront-elles écrites en production? Pour les produits chimiques, etc., sélectionnez les grammes",
        "Unité d'utilisation: kg", " • Utilisé aujourd'hui ", "Lignes valides: ",
        " • Valeur ", "Vérification que Débit = Crédit", "Version ",
        ") — Voir toutes les commandes ←", ") — Voir tous les tiers ←",
        "Voir la facture créée", "Voir la facture créée — N° ", "Voir le compte complet",
        "Voir le stock", "Avertir en quittant un formulaire non enregistré",
        " introuvable dans votre liste — il doit être créé avant l'enregistrement.",
        " • Perte: ", ", perte ", "Perte", "Analyse des pertes",
        "Perte (sacs)", "Coût des pertes absorbé: ", "Pourcentage de perte: ",
        " sacs perdus/rejetés × coût par sac) — ce coût est déjà inclus dans le prix des bons sacs", "Site web",
        "Carte de la semaine — ", "Détail de la semaine", "Poids", "Poids (matière première kg)",
        "Bienvenue", "Numéro WhatsApp",
        "Lorsqu'il est ACTIVÉ, les champs numéro de lot et date d'expiration apparaîtront sur les lignes d'achat de cette matière première et le lot apparaîtra dans la liste \"Stock par lot\".",
        "Lorsqu'il est ACTIVÉ, les lots de production de cet article apparaîtront dans la liste \"Stock par lot\". Il s'agit uniquement d'une liste de référence — elle ne modifie pas la comptabilité des coûts/du stock.",
        "Quel enregistrement a été créé, modifié ou supprimé quand — avec preuve", "Mode Marque blanche — votre propre image de marque", " • Vente en gros ", "Prix de gros",
        "Prix de gros", "Prix de gros — ", "Prix de gros (facultatif)",
        "Quel solde a quel âge — avec priorité d'encaissement", "Retrait: ",
        "Ouvrier introuvable", "Ouvriers, cartes hebdomadaires, paiements", "Jours travaillés: ",
        "Saisir une nouvelle commande", "Écrivez le code (par ex. 890123456789)",
        "Écrivez le nom de l'article ou choisissez ci-dessous",
        "Écrivez le nom et saisissez la quantité et le taux",
        "Écrivez les nouveaux taux (laissez vide ce qui ne doit pas changer) — l'impact est calculé à partir de la recette actuelle (formulation) de chaque produit. Le prix suggéré n'est qu'une suggestion; il n'est pas appliqué automatiquement.",
        "Écrivez le nom du tiers",
        "Écrivez le nom de la matière première/de l'article ou choisissez ci-dessous",
        "Écrivez le nom de la matière première ou choisissez ci-dessous",
        "Écrivez vos informations une fois — ces informations apparaîtront en haut de chaque facture et sur le premier écran de l'application. Vous pouvez les modifier à tout moment plus tard depuis la Configuration.",
        "Écrivez votre propre unité", "Écrivez votre propre unité…",
        "Écrivez votre propre unité", "Code d'accès incorrect",
        "Code d'accès incorrect — réessayez",
        "Bénéfice et perte de l'année (Résumé)", "Oui", "Oui, tout effacer",
        "Oui, Enregistrer", "Vous devez recevoir",
        "Vous avez modifié ce formulaire sans l'enregistrer. Revenir sans enregistrer?", "Votre nom",
        "Votre nom (Propriétaire)", "Votre mot avant chaque numéro de document — laissez vide pour des numéros simples.", "Ajouter une unité", "Ajouter une unité personnalisée",
        "Attribuer les unités", "Unité de base", "Unités appliquées", "Appliquer à tous",
        "Cet article a un historique ; les anciennes lignes ne changeront pas", "OK",
        "Aperçu avant application", "Problèmes", "Catégorie", "Changer l'unité de l'article",
        "Choisir l'unité", "1 unité secondaire = combien d'unités de base ?", "Unités personnalisées",
        "Nom de l'unité", "Aucune unité personnalisée", "Symbole", "Supprimer", "Unité d'affichage",
        "La conversion doit être un nombre positif", "Problème dans la configuration des unités",
        "L'unité de base n'est pas valide", "Certaines unités n'atteignent pas l'unité de base",
        "Unités d'emballage supplémentaires",
        "Facteur", "Quantité en unité de référence",
        "Historique des unités", "Unités de l'article", "Un maund = combien de kg (vide = non défini)",
        "Remarque : le système ne suppose rien ; le maund ne se convertit que si vous saisissez les kg ici.",
        "Autoriser (ancien)", "Bloquer",
        "Le stock deviendrait négatif ; facture non enregistrable", "Politique de stock négatif",
        "Avertir puis continuer", "Le stock de certains articles deviendra négatif. Enregistrer ?",
        "Aucune", "Prix par unité", "Unité d'achat par défaut", "Prix d'achat",
        "Décimales de quantité", "Par rapport à", "Unité de vente par défaut", "Prix de vente",
        "Enregistrer les unités", "Unités enregistrées",

        "Rechercher une unité", "Unité secondaire", "Sélectionner", "Paramètres des unités",
        "Unités", "Voir en unités de base", "Voir en unités d'affichage", "Prix de gros",
        "Cette mise à jour est obligatoire. Mettez à jour pour créer de nouvelles entrées — toutes vos données actuelles sont en sécurité et vous pouvez les consulter.",
        "Attention : cette version cessera bientôt de fonctionner. Jours restants : ", "Plus tard", "Nouvelle version : ",
        "Mettre à jour",
        "Impossible d'ouvrir le lien — ouvrez updates.example/download dans votre navigateur pour mettre à jour",
        "Ancienne version : les nouvelles entrées sont suspendues — veuillez d'abord mettre à jour l'application. Vos données sont en sécurité.",
        "Mise à jour de l'app", "Une nouvelle version est disponible", "Voir mes données (lecture seule)", "Nouveautés",
        "Votre version actuelle : ", "Tout", "Avancé : modifier le JSON", "Créer le brouillon", "Remplissez les détails",
        "Sélectionner", "Catégorie", "Choisir une catégorie existante", "Choisir l'unité", "Paiement enregistré",
        "Chèque encaissé — ", "Enregistrer aussi le paiement correspondant à ce chèque ?", "Chèque encaissé",
        "Enregistrer le paiement", "Non, registre seulement", "Ajouter une règle croisée", "Facteur (1 premier = ? second)",
        "De l'unité", "Règle invalide : choisissez deux unités différentes et un facteur supérieur à 0", "Aucune règle croisée",
        "Règles inter-unités", "À l'unité", "Supprimer", "Groupe", "Choisir un groupe existant", "Mettre en attente",
        "Aucune facture en attente", "Reprendre", "Facture mise en attente", "Factures en attente", "Articles : ",
        "Compte de paiement", "Convertir en facture d'achat", "Converti en facture d'achat", "Nouvelle commande d'achat",
        "N° de commande ", "Aucune commande d'achat", "Fermée", "Ouverte", "Commandes d'achat", "Rechercher",
        "Documents", "Rechercher un client, un article ou un document", "Articles", "Aucun résultat", "Clients",
        "Heure", "Tarifs de coût par sac", "Remise %", "Aucun article pour l'instant", "Aucun contact pour l'instant",
        "Expiré", "Expire dans 30 jours", "Alerte d'expiration", "Adresse", "Catégorie", "Ville", "Code",
        "Direction (recevoir/donner)", "Groupe", "Seuil de stock bas", "Nom", "Solde initial", "Stock initial",

        "Téléphone", "Prix (par paquet)", "Prix d'achat", "Prix de vente", "Qté gratuite",
        "Lignes erronées", "Clients", "Importer maintenant", "Importé :", "Aucune donnée dans le fichier",
        "Ajoutez contacts et articles en masse depuis Excel/CSV. Colonnes mappées et prévisualisées avant import.",
        "Mapper les colonnes",
        "Choisissez la bonne colonne pour chaque champ. Une suggestion est déjà définie.",
        "Matières premières", "— Aucune —", "Choisir le fichier CSV",
        "Politique de doublons", "Ignorer les doublons", "Mettre à jour les doublons", "Aperçu",
        "Produits", "Lignes", "Ignorés", "Fournisseurs", "Import CSV (contacts/articles)", "Valides",
        "Nombre", "Modifier la ligne", "Ouvrir la liste des articles", "Converti", "Ouvert", "Actions rapides",
        "Rappeler tous les débiteurs", "Liste de rappels terminée", "Aucun débiteur", "Ignorer",
        "Seuil en jours (surbrillance uniquement)", "Message de rappel (modèle)",
        "Écrivez votre message — {name} nom, {amount} montant, {company} votre entreprise. Vide = message standard.",
        "Paramètres de rappel de paiement", "Zone de danger", "Réinitialisation complète",
        "Entreprise et licence", "Changement d'entreprise, licence, marque", "Général",
        "Profil, langue, date, rappels", "Modules", "Désactivez les sections inutilisées",
        "Contacts et articles", "Produits, matières premières, coûts",
        "Impression et thème", "Thème de facture, imprimante, préfixes",
        "Sécurité et équipe", "Codes et profils d'équipe", "Transactions",
        "Règles de facture, conditions, transport, champs", "Ajouter la signature", "Changer la signature",
        "Retirer la signature", "Image de signature", "Statut", "4 : Bande fine", "5 : Ligné",
        "6 : Deux tons", "Sans groupe", "Ajouter une adresse", "Nom de l'adresse (ex. Maison / Boutique)",
        "Adresse complète", "Adresses", "Sauvegarde automatique terminée",
        "Échec de la sauvegarde auto : ", "Le dernier essai a échoué : ",
        "Dernière sauvegarde auto : ", "Aucune sauvegarde auto pour l'instant",
        "Aucun dossier — sauvegarde auto désactivée", "Choisir le dossier de sauvegarde auto",
        "Sauvegarde automatique", "Marque", "Choisir une marque existante", "Adresse par défaut",
        "Ajouter une écriture de prêt", "Solde : ", "Aucune écriture de prêt",
        "Vue journal des comptes de prêt", "Prêts", "Solde total des prêts : ",
        "Créer la commande", "Aucune adresse supplémentaire", "Définir le prix"
        };
    }
}
